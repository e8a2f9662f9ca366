package ElviLio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that adds a flushBuffer hook, separate from flush().
 */
public abstract class FlushableOutputStream extends OutputStream {

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void flushBuffer() throws IOException {}
}
