package ElviLio;

/**
 * A slice of a record, linked to the slices where its span starts and ends.
 */
public class RowSlice {
    private final Record entry;
    private RowSlice startSlice;
    private RowSlice endSlice;

    public RowSlice(Record entry) {
        this.entry = entry;
    }

    public Record getEntry() {
        return this.entry;
    }

    public RowSlice getStartSlice() {
        return this.startSlice;
    }

    public void setStartSlice(RowSlice startSlice) {
        this.startSlice = startSlice;
    }

    public RowSlice getEndSlice() {
        return this.endSlice;
    }

    public void setEndSlice(RowSlice endSlice) {
        this.endSlice = endSlice;
    }
}
