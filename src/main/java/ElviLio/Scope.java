package ElviLio;

import java.util.function.Supplier;

/**
 * Marks that a wrapped JDBC call is running on the current thread.
 * Only the outermost call opens a scope; nested calls get {@code null}.
 */
public class Scope implements AutoCloseable {

    private static final ThreadLocal<Scope> OPEN = new ThreadLocal<>();

    protected Scope() {
    }

    /**
     * Opens a scope on this thread, or returns {@code null} when one is already open.
     */
    public static Scope getScope() {
        return open(Scope::new);
    }

    protected static <S extends Scope> S open(Supplier<S> factory) {
        if (OPEN.get() != null) {
            return null;
        }
        S scope = factory.get();
        OPEN.set(scope);
        return scope;
    }

    /**
     * Ends this scope.
     */
    @Override
    public void close() {
        if (OPEN.get() == this) {
            OPEN.remove();
        }
    }
}
