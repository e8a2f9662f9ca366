package ElviLio;

/**
 * A wrapper around a driver object.
 */
public interface ProxyWrapper {

    /**
     * Returns the wrapped driver object.
     */
    <T> T getImpl();

    /**
     * Tells whether the wrapped object is an instance of the given class.
     */
    boolean isProxyFor(Class<?> type);
}
