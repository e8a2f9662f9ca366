package ElviLio;

/**
 * A record that slices are cut from, identified by its key.
 */
public class Record {
    private final String key;

    public Record(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }
}
