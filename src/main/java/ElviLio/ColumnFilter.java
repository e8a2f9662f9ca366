/*
 * Decides whether one column is accepted, given metadata and options.
 */
package ElviLio;

public interface ColumnFilter {
    boolean accept(Column column, Metadata metadata, Options options);
}
