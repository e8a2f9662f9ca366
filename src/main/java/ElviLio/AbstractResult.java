package ElviLio;

/**
 * A named result that is its own value.
 */
public abstract class AbstractResult implements Connection2, Row {
    private final String name;
    private final Connection2 source;
    private ExecContext context;

    protected AbstractResult(String name, Connection2 source) {
        this.name = name;
        this.source = source;
    }

    public void prepare(ExecContext context) throws Exception {
        this.context = context;
    }

    public Row fetch(StatementRequest request) throws Exception {
        return this;
    }

    public void release() throws Exception {
        this.context = null;
    }

    public Connection2[] getFields() {
        return this.source == null ? new Connection2[0] : new Connection2[] { this.source };
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Returns the name of the source, or null without a source.
     */
    public String getSourceName() {
        return this.source == null ? null : this.source.getName();
    }

    public String getTypeName() {
        return "JAVA_OBJECT";
    }

    /**
     * Returns the number of fields.
     */
    public int size() {
        return getFields().length;
    }
}
