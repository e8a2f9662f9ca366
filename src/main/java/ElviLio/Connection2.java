package ElviLio;

/**
 * A named source of values.
 */
public interface Connection2 {
    String getName();
}
