/*
 * Tests the SSH layer of the same server: login and its events, keep-alives, malformed or refused
 * connections, and failed passwords. It also checks which channel types are accepted, the settings
 * and their bounds, and failures of the root directory or host key. A config key with a connection
 * id in brackets changes only that connection.
 */
package ElviLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSubsystem;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyPairGenerator;
import org.junit.jupiter.api.Test;

class SshServerTest extends ServerTestBase {

  @Test
  void rightPasswordLogsIn() throws Exception {
    Session session = connect( "secret" );
    assertTrue( session.isConnected() );
    assertTrue( fired( "onConnectionRequest " ) );
    assertTrue( fired( "onConnected " ) );
    assertTrue( fired( "onUserAuthRequest " ) );
    // The same service message arrives both as an info event and as a log event at level 1.
    assertTrue( events.contains( "onInfo Received request for service ssh-userauth." ) );
    assertTrue( events.contains( "onLog 1 Received request for service ssh-userauth." ) );
    session.disconnect();
    await( () -> server.getConnections().isEmpty() );
  }

  @Test
  void keepAlivesAreSentAndAnsweredWhileTheSessionStaysUp() throws Exception {
    server.config( "KeepAliveInterval=1" );
    server.config( "KeepAliveCount=2" );
    // Log level 3 makes each received message show up as an event, so the client's keep-alive
    // answers can be counted.
    server.config( "LogLevel=3" );
    Session session = connect( "secret" );
    String answer = "onLog 3 Received message 82 ";
    await( () -> fired( answer ) );
    // At a one-second interval, three seconds must bring at least three answers. The session must
    // also stay up despite a count of two.
    Thread.sleep( 3000 );
    assertTrue( session.isConnected() );
    assertTrue( events.stream().filter( event -> event.startsWith( answer ) ).count() >= 3 );
  }

  @Test
  void clientThatSendsNoVersionLineIsDropped() throws Exception {
    // Sends one 300-byte line with no newline, then 1100 short lines with no version among them;
    // in each case the server must close the socket.
    for( String preamble : new String[] { "x".repeat( 300 ), "x\n".repeat( 1100 ) } ) {
      try( Socket socket = new Socket( "localhost", server.getLocalPort() ) ) {
        socket.setSoTimeout( 5000 );
        socket.getOutputStream().write( preamble.getBytes() );
        try {
          // Reading ends at end of stream or on a reset. If the server kept the socket open, a
          // SocketTimeoutException would come after five seconds instead; that is not a
          // SocketException, so the test fails.
          while( socket.getInputStream().read() >= 0 ) {
          }
        } catch( SocketException reset ) {
          // the server closed with bytes still unread
        }
      }
    }
  }

  @Test
  void refusedConnectionRequestDropsTheSocket() throws Exception {
    onEvent = ( name, arguments ) -> {
      // Clearing the accept out-slot refuses the socket before any login. As a result, no
      // onConnected event fires and no connection stays in the table.
      if( name.equals( "onConnectionRequest" ) ) {
        ( (boolean[]) arguments[2] )[0] = false;
      }
    };
    assertThrows( JSchException.class, () -> connect( "secret" ) );
    assertFalse( fired( "onConnected " ) );
    assertTrue( server.getConnections().isEmpty() );
  }

  @Test
  void wrongPasswordsAreRefusedUntilMaxAuthAttemptsCloses() throws Exception {
    server.config( "MaxAuthAttempts=2" );
    Session session = new JSch().getSession( "alice", "localhost", server.getLocalPort() );
    session.setConfig( "StrictHostKeyChecking", "no" );
    // Every yes-or-no prompt JSch raises is answered yes and every password is wrong. JSch keeps
    // retrying until the server closes after its limit of two attempts.
    session.setUserInfo( (UserInfo) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { UserInfo.class },
        ( proxy, method, arguments ) -> method.getName().equals( "getPassword" ) ? "wrong"
            : method.getReturnType() == boolean.class ? Boolean.TRUE : null ) );
    assertThrows( JSchException.class, () -> session.connect( 10000 ) );
    assertEquals( 2, events.stream().filter( event -> event.startsWith( "onUserAuthRequest" ) ).count() );
  }

  @Test
  void onlySessionChannelsAndTheSftpSubsystemAreAccepted() throws Exception {
    Session session = connect( "secret" );
    ChannelDirectTCPIP forward = (ChannelDirectTCPIP) session.openChannel( "direct-tcpip" );
    forward.setHost( "localhost" );
    forward.setPort( 1 );
    // A port forward, a shell subsystem and an exec request must each be refused.
    assertThrows( JSchException.class, () -> forward.connect( 5000 ) );
    ChannelSubsystem shell = (ChannelSubsystem) session.openChannel( "subsystem" );
    shell.setSubsystem( "shell" );
    shell.setWantReply( true );
    assertThrows( JSchException.class, () -> shell.connect( 5000 ) );
    ChannelExec exec = (ChannelExec) session.openChannel( "exec" );
    exec.setCommand( "ls" );
    assertThrows( JSchException.class, () -> exec.connect( 5000 ) );
    assertTrue( events.contains( "onInfo Received channel request for subsystem shell." ) );

    // The session survives those refusals, and an sftp channel opened on it still works.
    ChannelSftp sftp = (ChannelSftp) session.openChannel( "sftp" );
    sftp.connect( 5000 );
    assertEquals( "/", sftp.pwd() );
    sftp.disconnect();
    await( () -> fired( "onChannelClosed 3 session" ) );
  }

  @Test
  void settingsKeepTheirBoundsAndReachTheConnection() throws Exception {
    // The protocol version is clamped to the range 1 through 6.
    server.setProtocolVersion( 0 );
    assertEquals( 1, server.getProtocolVersion() );
    server.setProtocolVersion( 9 );
    assertEquals( 6, server.getProtocolVersion() );
    server.config( "ProtocolVersion=4" );
    assertEquals( "4", server.config( "ProtocolVersion" ) );
    server.config( "ServerEOL=\n" );
    assertEquals( "\n", server.getServerEol() );
    server.config( "UnixStyleDateFormat=true" );
    assertEquals( "true", server.config( "UnixStyleDateFormat" ) );
    server.config( "Timeout=5" );
    assertEquals( 5, server.getTimeout() );
    server.setRootDirectory( null );
    assertEquals( "", server.getRootDirectory() );

    connect( "secret" );
    String session = server.getConnections().keySet().iterator().next();
    server.config( "RestrictUserToHomeDir[" + session + "]=true" );
    // Settings with the connection id in brackets apply to that connection only, and read back
    // through config.
    server.config( "RootDirectory[" + session + "]=/srv" );
    server.config( "DirListBufferSize[" + session + "]=7" );
    assertTrue( server.getUser( session ).isRestrictedToHomeDir() );
    assertEquals( "/srv", server.config( "RootDirectory[" + session + "]" ) );
    assertEquals( "7", server.config( "DirListBufferSize[" + session + "]" ) );

    // reset restores protocol version 3, the 60-second timeout and the CRLF line ending.
    server.reset();
    assertEquals( "3", server.config( "ProtocolVersion" ) );
    assertEquals( "60", server.config( "Timeout" ) );
    assertEquals( "\r\n", server.getServerEol() );
  }

  @Test
  void rootDirectoryThatIsNoDirectoryIsRefused() {
    SftpServer other = new SftpServer( null, null );
    other.setRootDirectory( root.resolve( "missing" ).toString() );
    // Turning listening on with a root that does not exist must fail with code 2001 and leave the
    // server off.
    assertEquals( 2001, assertThrows( ValueException.class, () -> other.setListening( true ) ).getCode() );
    assertFalse( other.isListening() );
  }

  @Test
  void serverWithoutUsableHostKeyReportsTheErrorAndStopsListening() throws Exception {
    // Without a host key the handshake fails, the server stops listening, and it logs error 1005
    // at level 0.
    server.setCertificate( null );
    assertThrows( JSchException.class, () -> connect( "secret" ) );
    await( () -> !server.isListening() );
    assertTrue( fired( "onLog 0 Error 1005: " ) );

    server.setCertificate( KeyPairGenerator.getInstance( "Ed25519" ).generateKeyPair() );
    assertEquals( 1, server.getSshPublicKeyAlgorithms().length );
    server.config( "SSHPublicKeyAlgorithms=rsa-sha2-256" );
    // With only rsa-sha2-256 allowed, no listed algorithm suits the Ed25519 key, so the list is
    // empty.
    assertEquals( 0, server.getSshPublicKeyAlgorithms().length );
  }
}
