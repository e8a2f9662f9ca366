/*
 * Runs the shared part of an SSH server: a case-insensitive table of text settings seeded from
 * defaults, a listening socket with its accept thread, and a registry of live connections keyed by
 * session id. setListening(true) binds the port and starts a daemon thread. Each accepted socket
 * gets the next session number and passes through onConnectionRequest. It is then built by the
 * subclass's createConnection, registered, announced by onConnected and started on its own thread.
 * The typed getters parse the stored text on each call. The event hooks do nothing by default,
 * except onError, which calls onLog, and onChannelData, which forwards to the connection.
 */
package ElviLio;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.interfaces.EdECPublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The base of an SSH server: listens on a port, creates a connection for every
 * accepted socket and receives the events of its connections.
 */
public abstract class SshServer {

  /**
   * Values are text, and the typed getters parse them on every read; config accepts only these
   * names. FilePermissions is octal, so "644" reads as 420.
   */
  private static final String[][] DEFAULT_SETTINGS = {
      { "KeyExchangeAlgorithms", "curve25519-sha256,curve25519-sha256@libssh.org" },
      { "SSHPublicKeyAlgorithms", "ssh-ed25519" },
      { "EncryptionAlgorithms", "aes256-ctr,aes128-ctr" },
      { "MacAlgorithms", "hmac-sha2-256" },
      { "CompressionAlgorithms", "none" },
      { "AuthMethods", "password" },
      { "MaxAuthAttempts", "6" },
      { "WindowSize", "2097152" },
      { "OutgoingPacketSize", "32768" },
      { "MaxListingBufferSize", "262144" },
      { "TransferBufferSize", "65536" },
      { "ReadBufferSize", "65536" },
      { "Timeout", "60" },
      { "IdleTimeout", "0" },
      { "KeepAliveInterval", "0" },
      { "KeepAliveCount", "0" },
      { "LogLevel", "1" },
      { "LogDebug", "false" },
      { "Encoding", "UTF-8" },
      { "FilePermissions", "644" },
      { "ProxySettings", "" },
      { "AutoAccept", "true" } };

  /**
   * Case-insensitive, so "timeout" and "Timeout" address the same entry.
   */
  private final Map<String, String> settings = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
  /**
   * Concurrent because the accept thread adds entries while other threads iterate in stop or
   * completeRequest.
   */
  private final Map<String, ServerConnection> connections = new ConcurrentHashMap<>();
  /**
   * Session ids count up from "1"; a rejected socket also uses up a number.
   */
  private final AtomicInteger sessionCount = new AtomicInteger();
  private Object eventListener;
  private final Object logger;
  private KeyPair certificate;
  private int localPort = 22;
  /**
   * Volatile so that other threads see it without locking; null means not listening.
   */
  private volatile ServerSocket serverSocket;
  private Thread acceptThread;

  protected SshServer( Object eventListener, Object logger ) {
    this.eventListener = eventListener;
    this.logger = logger;
    // Seeds every key the getters read; without an entry, settings.get gives null and parseInt
    // throws NumberFormatException.
    restoreDefaultSettings();
  }

  private void restoreDefaultSettings() {
    for( String[] setting : DEFAULT_SETTINGS ) {
      settings.put( setting[0], setting[1] );
    }
  }

  /**
   * Restores the default settings.
   */
  public void reset() {
    // Restores every key, since config and the setters only write names the defaults contain; the
    // host key, the port and the listener are untouched.
    restoreDefaultSettings();
  }

  public void setEventListener( Object eventListener ) {
    this.eventListener = eventListener;
  }

  /**
   * Gets ("Name") or sets ("Name=Value") a setting; "Name[session]" addresses one connection.
   *
   * @return the value of a get, else "".
   */
  public String config( String setting ) {
    return config( new PropertyRequest( setting ) );
  }

  protected String config( PropertyRequest req ) {
    // Unknown names are ignored for gets and sets alike, so "" cannot tell an unknown name from an
    // empty value.
    if( !settings.containsKey( req.getName() ) ) {
      return "";
    }
    if( req.isGet() ) {
      return settings.get( req.getName() );
    }
    // The value is trimmed: "WindowSize= 4096 " stores "4096".
    settings.put( req.getName(), req.getValue().trim() );
    return "";
  }

  private int getIntSetting( String name ) {
    // A non-numeric stored value surfaces here as NumberFormatException, not when it was set.
    return Integer.parseInt( settings.get( name ) );
  }

  private void setSetting( String name, Object value ) {
    settings.put( name, String.valueOf( value ) );
  }

  public String getKeyExchangeAlgorithms() { return settings.get( "KeyExchangeAlgorithms" ); }

  public String getEncryptionAlgorithms() { return settings.get( "EncryptionAlgorithms" ); }

  public String getMacAlgorithms() { return settings.get( "MacAlgorithms" ); }

  public String getCompressionAlgorithms() { return settings.get( "CompressionAlgorithms" ); }

  public String getAuthMethods() { return settings.get( "AuthMethods" ); }

  public int getMaxAuthAttempts() { return getIntSetting( "MaxAuthAttempts" ); }

  public int getWindowSize() { return getIntSetting( "WindowSize" ); }

  public int getOutgoingPacketSize() { return getIntSetting( "OutgoingPacketSize" ); }

  public void setOutgoingPacketSize( int value ) { setSetting( "OutgoingPacketSize", value ); }

  /**
   * Returns the size in bytes of one directory listing reply: as many entries as fit, at least one.
   */
  public int getDirListBufferSize() { return getIntSetting( "MaxListingBufferSize" ); }

  public void setMaxListingBufferSize( int value ) { setSetting( "MaxListingBufferSize", value ); }

  public int getTransferBufferSize() { return getIntSetting( "TransferBufferSize" ); }

  public int getReadBufferSize() { return getIntSetting( "ReadBufferSize" ); }

  /**
   * Returns the seconds that a client has to log in.
   */
  public int getTimeout() { return getIntSetting( "Timeout" ); }

  public int getIdleTimeout() { return getIntSetting( "IdleTimeout" ); }

  public int getKeepAliveInterval() { return getIntSetting( "KeepAliveInterval" ); }

  public int getKeepAliveCount() { return getIntSetting( "KeepAliveCount" ); }

  public int getLogLevel() { return getIntSetting( "LogLevel" ); }

  public boolean isLogDebug() { return Boolean.parseBoolean( settings.get( "LogDebug" ) ); }

  public String getEncoding() { return settings.get( "Encoding" ); }

  /**
   * Returns the permissions, written in octal, of the files that clients create.
   */
  public int getFilePermissions() { return Integer.parseInt( settings.get( "FilePermissions" ), 8 ); }

  public String getProxySettings() { return settings.get( "ProxySettings" ); }

  public boolean isAutoAccept() { return Boolean.parseBoolean( settings.get( "AutoAccept" ) ); }

  public void setAutoAccept( boolean value ) { setSetting( "AutoAccept", value ); }

  /**
   * Returns the host key.
   */
  public KeyPair getCertificate() {
    return certificate;
  }

  /**
   * Sets the host key, an Ed25519 key pair.
   */
  public void setCertificate( KeyPair certificate ) {
    this.certificate = certificate;
  }

  /**
   * Returns the configured SSHPublicKeyAlgorithms that the host key supports.
   */
  public String[] getSshPublicKeyAlgorithms() {
    // True only for a public key that is an EdECPublicKey whose parameter set is named Ed25519; a
    // null host key gives false.
    boolean ed25519 = certificate != null && certificate.getPublic() instanceof EdECPublicKey
        && ( (EdECPublicKey) certificate.getPublic() ).getParams().getName().equalsIgnoreCase( "Ed25519" );
    // Keeps the configured order: with "ssh-ed25519, rsa" and an Ed25519 key the result is
    // ["ssh-ed25519"]; without such a key it is empty.
    return Arrays.stream( settings.get( "SSHPublicKeyAlgorithms" ).split( "," ) ).map( String::trim )
        .filter( name -> ed25519 && name.equals( "ssh-ed25519" ) ).toArray( String[]::new );
  }

  /**
   * Returns the port that the server listens on, or will listen on; 0 picks a free port.
   */
  public int getLocalPort() {
    // One read of the volatile field, so the null check and the call see the same socket.
    ServerSocket listener = serverSocket;
    // Once bound, it reports the real port, so a configured 0 shows the port the system chose.
    return listener != null ? listener.getLocalPort() : localPort;
  }

  public void setLocalPort( int port ) {
    // Takes effect at the next setListening(true); an open listener keeps its port.
    this.localPort = port;
  }

  public boolean isListening() {
    return serverSocket != null;
  }

  public void setListening( boolean value ) throws ValueException {
    // Repeating the current state does nothing, so no second socket is bound.
    if( value == isListening() ) {
      return;
    }
    if( !value ) {
      // Closing makes accept() in the accept thread throw, which ends that thread; open
      // connections stay up.
      closeQuietly( serverSocket );
      serverSocket = null;
      return;
    }
    try {
      ServerSocket listener = new ServerSocket( localPort );
      serverSocket = listener;
      // The thread works on its own listener rather than on the field, so clearing or replacing
      // the field later does not redirect it.
      acceptThread = new Thread( () -> acceptConnections( listener ),
          "SSH listener " + listener.getLocalPort() );
      // A daemon thread, so this thread alone does not keep the JVM running.
      acceptThread.setDaemon( true );
      acceptThread.start();
    } catch( IOException e ) {
      // serverSocket is still null here, so the server stays not listening.
      throw new ValueException( 1001, "Cannot listen on port " + localPort + ": " + e.getMessage() );
    }
  }

  private void acceptConnections( ServerSocket listener ) {
    while( !listener.isClosed() ) {
      Socket socket;
      try {
        socket = listener.accept();
      } catch( IOException e ) {
        // Any accept failure, including the close in setListening(false), ends the thread.
        return;
      }
      String session = Integer.toString( sessionCount.incrementAndGet() );
      // A one-element out parameter that starts at AutoAccept and that onConnectionRequest may
      // overwrite.
      boolean[] accept = { isAutoAccept() };
      onConnectionRequest( session, socket.getPort(), accept );
      if( !accept[0] ) {
        closeQuietly( socket );
        continue;
      }
      try {
        ServerConnection connection = createConnection( socket, session );
        // Registered before onConnected and start, so the hook and the connection thread can
        // already look it up by session.
        connections.put( session, connection );
        onConnected( session, socket.getPort(), socket.getInetAddress().getHostAddress() );
        connection.start();
      } catch( RuntimeException e ) {
        // Only runtime failures land here: the socket is closed, the entry is undone, and onError
        // gets the ValueException code, or else 0.
        closeQuietly( socket );
        connections.remove( session );
        int code = e instanceof ValueException ? ( (ValueException) e ).getCode() : 0;
        onError( session, new ServerError( code, e.getMessage() ) );
      }
    }
  }

  /**
   * Accepts null and swallows any exception from close.
   */
  static void closeQuietly( AutoCloseable closeable ) {
    try {
      if( closeable != null ) {
        closeable.close();
      }
    } catch( Exception ignored ) {
      // already closed
    }
  }

  /**
   * Stops listening.
   *
   * @param disconnectAll whether the connections are closed too.
   * @param wait whether to wait until the listener and the closed connections have ended.
   */
  public void stop( boolean disconnectAll, boolean wait ) {
    // Closing the listener first means no new connection arrives while the others are closed.
    setListening( false );
    if( disconnectAll ) {
      // The map's iterator is weakly consistent, so connections removed meanwhile cause no
      // exception.
      for( ServerConnection connection : connections.values() ) {
        connection.disconnect();
        if( wait ) {
          connection.join();
        }
      }
    }
    // Skipping the current thread keeps a thread from waiting on itself; an interrupt stops the
    // wait and keeps the interrupt flag set.
    if( wait && acceptThread != null && acceptThread != Thread.currentThread() ) {
      try {
        acceptThread.join();
      } catch( InterruptedException e ) {
        Thread.currentThread().interrupt();
      }
    }
  }

  protected abstract ServerConnection createConnection( Socket socket, String session );

  public Map<String, ServerConnection> getConnections() {
    return connections;
  }

  public ServerConnection getConnection( Object session ) {
    // ConcurrentHashMap rejects a null key with NullPointerException.
    return connections.get( session );
  }

  void removeConnection( String session ) {
    // Only drops the entry; the socket is not closed here.
    connections.remove( session );
  }

  /**
   * Completes an accepted authentication: the connection that waits on the request logs in.
   */
  public void completeRequest( String requestId ) {
    // Every connection is cast to SshServerConnection, so createConnection must return that type,
    // or this throws ClassCastException.
    for( ServerConnection connection : connections.values() ) {
      ( (SshServerConnection) connection ).completeAuthRequest( requestId );
    }
  }

  // ///////////////// Events, fired by the connections

  protected void onConnectionRequest( String session, int port, boolean[] accept ) {
  }

  protected void onConnected( String session, int port, String info ) {
  }

  public void onServiceRequest( String session, String serviceName, boolean[] accept ) {
  }

  public void onUserAuthRequest( String session, String requestId, String userName,
                 String authMethod, String challenge, boolean[] accept,
                 boolean[] partialSuccess, String[] authMethodResult, String info ) {
  }

  public void onAuthenticated( String session, String requestId ) {
  }

  public void onChannelOpenRequest( String session, String channelId, String channelType,
                 byte[] data, boolean[] accept ) {
  }

  public void onChannelRequest( String session, String channelId, String request,
                 byte[] reply, boolean[] accept ) {
  }

  /**
   * Hands the data to the connection.
   */
  public void onChannelData( String session, String channelId, byte[] data ) {
    ServerConnection connection = getConnection( session );
    // Data for an unknown or already removed session is dropped.
    if( connection != null ) {
      ( (SshServerConnection) connection ).receiveChannelData( channelId, data );
    }
  }

  public void onChannelResponse( String session, String channelId, String request, byte[] reply ) {
  }

  protected void onChannelClosed( String session, int channelId, String channelType ) {
  }

  public void onConnectionStatus( String session, int connectionId, String connectionType,
                 int[] statusCode, String[] description, String[] trackingId,
                 String[] details ) {
  }

  public void onInfo( String session, String message ) {
  }

  public void onLog( String session, int logLevel, String logEntry, String logEntryType ) {
  }

  public void onError( String session, ServerError error ) {
    // Logs at level 0 with entry type "Error", for example "Error 1001: Cannot listen on port 22:
    // " followed by the cause.
    onLog( session, 0, error.toString(), "Error" );
  }
}
