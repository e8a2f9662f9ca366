package ElviLio;

/**
 * The handle of the scope of one wrapped call.
 */
public class ScopeHandle extends Scope {

    /**
     * Opens a scope on this thread, or returns {@code null} when one is already open.
     */
    public static ScopeHandle current() {
        return open(ScopeHandle::new);
    }
}
