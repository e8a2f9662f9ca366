/*
 * Runs an SFTP server for one account. The arguments are the port, the served root directory, the
 * user name and the password. A dynamic proxy implements the listener: it decides authentication
 * requests against those arguments and prints every other event. The server then gets a fresh
 * Ed25519 key pair, its port and its root, and starts listening.
 */
import ElviLio.SftpServer;
import ElviLio.SftpServerListener;

import java.lang.reflect.Proxy;
import java.security.KeyPairGenerator;
import java.util.Arrays;

/**
 * Serves ROOT over SFTP on PORT to one user, with a new Ed25519 host key, and prints
 * each event. After the build:
 * java -cp target/classes example/SftpServerExample.java PORT ROOT USER PASSWORD
 */
public class SftpServerExample {

  public static void main( String[] args ) throws Exception {
    String user = args[2];
    String password = args[3];
    SftpServerListener listener = (SftpServerListener) Proxy.newProxyInstance(
        SftpServerListener.class.getClassLoader(), new Class<?>[] { SftpServerListener.class },
        ( proxy, method, arguments ) -> {
          if( method.getName().equals( "onUserAuthRequest" ) ) {
            boolean[] accept = (boolean[]) arguments[5];
            // The first element of the boolean array is the verdict handed back to the server.
            accept[0] = user.equals( arguments[2] ) && password.equals( arguments[4] );
            ( (String[]) arguments[8] )[0] = "/";
            System.out.println( "onUserAuthRequest " + arguments[2] + " accepted: " + accept[0] );
          } else {
            System.out.println( method.getName() + " " + Arrays.deepToString( arguments ) );
          }
          return null;
        } );
    SftpServer server = new SftpServer( listener, null );
    server.setCertificate( KeyPairGenerator.getInstance( "Ed25519" ).generateKeyPair() );
    server.setLocalPort( Integer.parseInt( args[0] ) );
    server.setRootDirectory( args[1] );
    server.setListening( true );
    System.out.println( "Serving " + args[1] + " over SFTP on port " + server.getLocalPort() );
    // A thread that joins itself never returns, so main waits until it is interrupted.
    Thread.currentThread().join();
  }
}
