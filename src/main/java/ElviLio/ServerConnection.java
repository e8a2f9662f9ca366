package ElviLio;

import java.net.Socket;

/**
 * One accepted socket, served on a thread of its own.
 */
public abstract class ServerConnection {

  private final SshServer server;
  private final Socket socket;
  private final String sessionId;
  private Thread thread;

  protected ServerConnection( SshServer server, Socket socket, String sessionId ) {
    this.server = server;
    this.socket = socket;
    this.sessionId = sessionId;
  }

  protected SshServer getServer() {
    return server;
  }

  protected Socket getSocket() {
    return socket;
  }

  public String getSessionId() {
    return sessionId;
  }

  void start() {
    thread = new Thread( this::serve, "SSH session " + sessionId );
    thread.setDaemon( true );
    thread.start();
  }

  /**
   * Serves the socket until it closes.
   */
  protected abstract void serve();

  /**
   * Closes the socket; {@link #serve()} then ends.
   */
  public void disconnect() {
    SshServer.closeQuietly( socket );
  }

  void join() {
    try {
      if( thread != null && thread != Thread.currentThread() ) {
        thread.join();
      }
    } catch( InterruptedException e ) {
      Thread.currentThread().interrupt();
    }
  }
}
