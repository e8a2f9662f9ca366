package ElviLio;

/**
 * The scope of one wrapped call.
 */
public class CallScope extends Scope {

    /**
     * Opens a scope on this thread, or returns {@code null} when one is already open.
     */
    public static CallScope enter() {
        return open(CallScope::new);
    }
}
