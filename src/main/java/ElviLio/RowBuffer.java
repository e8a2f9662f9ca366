/*
 * A Row that is also a mutable list of child Row values, tagged with a name, source and context
 * fixed at construction.
 */
package ElviLio;

import java.util.ArrayList;

/**
 * A row of values, in column order.
 */
public class RowBuffer extends ArrayList<Row> implements Row {
    private final String name;
    private final Connection2 source;
    private final ExecContext context;

    public RowBuffer(String name, Connection2 source, ExecContext context) {
        this.name = name;
        this.source = source;
        this.context = context;
    }
}
