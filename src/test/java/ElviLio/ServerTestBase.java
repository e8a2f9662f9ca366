/*
 * Each callback of the proxy listener is logged as text and answers password checks. It then
 * reaches the test's onEvent hook, which may write into the one-element out-arrays the callback
 * carries. await and fired let tests wait for and search those events, and connect and openSftp
 * log in through JSch.
 */
package ElviLio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts an SFTP server on a free port that serves a temporary directory to "alice"
 * with the password "secret", and records the events of its listener.
 */
abstract class ServerTestBase {

  @TempDir
  Path root;
  SftpServer server;
  /** Each event as "name user path", with " true" or " false" for the before flag. */
  final List<String> events = new CopyOnWriteArrayList<>();
  /** Runs on each event with its name and arguments. */
  volatile BiConsumer<String, Object[]> onEvent = ( name, arguments ) -> { };
  /**
   * The home directory handed to each login; a test sets it before connecting. It is volatile,
   * like onEvent, because the listener reads it on server threads.
   */
  volatile String home = "/";

  @BeforeEach
  void startServer() throws Exception {
    SftpServerListener listener = (SftpServerListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { SftpServerListener.class },
        ( proxy, method, arguments ) -> {
          // For example, opening /big.bin as alice before the work yields onFileOpen alice
          // /big.bin true. A Boolean in the second-to-last argument is appended as the before
          // flag.
          String event = method.getName() + " " + arguments[1] + ( arguments.length > 2 ? " " + arguments[2] : "" );
          if( arguments[arguments.length - 2] instanceof Boolean ) {
            event += " " + arguments[arguments.length - 2];
          }
          // Login succeeds only for the password secret, and the home field is written into the
          // user's home out-slot.
          if( method.getName().equals( "onUserAuthRequest" ) ) {
            ( (boolean[]) arguments[5] )[0] = "secret".equals( arguments[4] );
            ( (String[]) arguments[8] )[0] = home;
          }
          events.add( event );
          onEvent.accept( method.getName(), arguments );
          return null;
        } );
    server = new SftpServer( listener, null );
    server.setCertificate( KeyPairGenerator.getInstance( "Ed25519" ).generateKeyPair() );
    // Port 0 lets the system choose a free port; tests read the real port from getLocalPort.
    server.setLocalPort( 0 );
    server.setRootDirectory( root.toString() );
    server.setListening( true );
  }

  @AfterEach
  void stopServer() {
    server.stop( true, true );
  }

  static void await( BooleanSupplier condition ) throws InterruptedException {
    // Polls every 20 ms for up to 250 tries, about five seconds. It then asserts once more, so a
    // condition met during the last sleep still passes.
    for( int wait = 0; wait < 250 && !condition.getAsBoolean(); wait++ ) {
      Thread.sleep( 20 );
    }
    assertTrue( condition.getAsBoolean() );
  }

  boolean fired( String eventStart ) {
    return events.stream().anyMatch( event -> event.startsWith( eventStart ) );
  }

  Session connect( String password ) throws JSchException {
    Session session = new JSch().getSession( "alice", "localhost", server.getLocalPort() );
    session.setPassword( password );
    // Each run generates a new host key, which JSch would otherwise refuse as unknown.
    session.setConfig( "StrictHostKeyChecking", "no" );
    session.connect( 10000 );
    return session;
  }

  ChannelSftp openSftp() throws JSchException {
    ChannelSftp sftp = (ChannelSftp) connect( "secret" ).openChannel( "sftp" );
    sftp.connect( 10000 );
    return sftp;
  }
}
