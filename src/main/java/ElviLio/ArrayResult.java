package ElviLio;

/**
 * A result that holds its values in a list.
 */
public class ArrayResult extends RowBuffer implements ResultHandle {

    public ArrayResult(String name, ExecContext context) {
        super(name, null, context);
    }

    @Override
    public void addValue(Row value) {
        add(value);
    }
}
