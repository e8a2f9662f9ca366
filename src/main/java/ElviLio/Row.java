package ElviLio;

/**
 * What a row source fetches: a value, or a row of values.
 */
public interface Row {
}
