package ElviLio;

public interface ColumnFilter {
    boolean accept(Column paramColumn, Metadata paramMetadata, Options paramOptions);
}
