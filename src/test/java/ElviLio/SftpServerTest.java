/*
 * Tests the SFTP subsystem end to end, first through JSch's ChannelSftp and then with hand-built
 * packets on a raw subsystem channel. initialize sends INIT and leaves the VERSION reply to read,
 * and exchange then sends each request. exchange reads exactly one reply per call, so requests go
 * one at a time. Hooks set in onEvent show callbacks refusing an operation or rewriting a result.
 */
package ElviLio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSubsystem;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SftpServerTest extends ServerTestBase {

  /** The raw sftp channel that {@link #initialize} opened, and its streams. */
  private ChannelSubsystem channel;
  /**
   * Set by initialize and used by exchange, so exchange works only after initialize has run in the
   * current test.
   */
  private DataInputStream in;
  private OutputStream out;

  @Test
  void sessionServesEachOperationAndFiresItsEvents() throws Exception {
    // Seeded random bytes keep the content the same on each run. Three million bytes span many
    // read and write requests, so the byte-for-byte compares also check the offsets.
    byte[] content = new byte[3_000_000];
    new Random( 1 ).nextBytes( content );
    Files.write( root.resolve( "big.bin" ), content );
    ChannelSftp sftp = openSftp();
    assertEquals( 3, sftp.getServerVersion() );
    assertEquals( "/", sftp.pwd() );

    ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
    sftp.get( "big.bin", downloaded );
    assertArrayEquals( content, downloaded.toByteArray() );
    sftp.put( new ByteArrayInputStream( content ), "up.bin" );
    assertArrayEquals( content, Files.readAllBytes( root.resolve( "up.bin" ) ) );
    sftp.mkdir( "dir" );
    sftp.rename( "up.bin", "dir/moved.bin" );
    List<String> names = sftp.ls( "dir" ).stream().map( entry -> ( (ChannelSftp.LsEntry) entry ).getFilename() )
        .collect( Collectors.toList() );
    assertEquals( List.of( "moved.bin" ), names );
    sftp.chmod( 0640, "dir/moved.bin" );
    sftp.setMtime( "dir/moved.bin", 1_000_000 );
    sftp.chown( 123, "dir/moved.bin" );
    sftp.chgrp( 456, "dir/moved.bin" );
    Path moved = root.resolve( "dir/moved.bin" );
    // Permissions include the file-type bits, so only the low nine bits are compared with the
    // octal 0640 set by chmod.
    assertEquals( 0640, sftp.stat( "dir/moved.bin" ).getPermissions() & 0777 );
    assertEquals( 1_000_000, Files.getLastModifiedTime( moved ).to( TimeUnit.SECONDS ) );
    assertEquals( List.of( 123, 456 ), List.of( Files.getAttribute( moved, "unix:uid" ),
        Files.getAttribute( moved, "unix:gid" ) ) );
    assertEquals( content.length, sftp.lstat( "/dir/moved.bin" ).getSize() );
    sftp.rm( "dir/moved.bin" );
    sftp.rmdir( "dir" );
    assertFalse( Files.exists( root.resolve( "dir" ) ) );
    assertEquals( ChannelSftp.SSH_FX_NO_SUCH_FILE,
        assertThrows( SftpException.class, () -> sftp.rmdir( "dir" ) ).id );

    // Paired entries expect one event with true before the work and one with false after it.
    // Entries ending in a space match on name and user alone, whatever the path.
    for( String event : new String[] { "onResolvePath alice ", "onFileOpen alice /big.bin true",
        "onFileOpen alice /big.bin false", "onFileRead alice ", "onFileClose alice /big.bin",
        "onFileOpen alice /up.bin true", "onFileWrite alice ", "onDirCreate alice /dir true",
        "onDirCreate alice /dir false", "onFileRename alice /up.bin true",
        "onFileRename alice /up.bin false", "onDirList alice /dir true", "onDirList alice /dir false",
        "onSetAttributes alice /dir/moved.bin true", "onSetAttributes alice /dir/moved.bin false",
        "onGetAttributes alice /dir/moved.bin", "onFileRemove alice /dir/moved.bin true",
        "onFileRemove alice /dir/moved.bin false", "onDirRemove alice /dir true",
        "onDirRemove alice /dir false" } ) {
      assertTrue( fired( event ), event );
    }
  }

  @Test
  void listenerRefusesAnOperationWithItsStatusAndMessage() throws Exception {
    Files.write( root.resolve( "keep.txt" ), new byte[] { 1 } );
    // On the before event, the hook stores a message under the connection id in arguments[0]. It
    // then writes permission denied into the status out-slot, which stops the removal.
    onEvent = ( name, arguments ) -> {
      if( name.equals( "onFileRemove" ) && (Boolean) arguments[3] ) {
        server.config( "SFTPErrorMessage[" + arguments[0] + "]=Kept by policy" );
        ( (int[]) arguments[4] )[0] = ChannelSftp.SSH_FX_PERMISSION_DENIED;
      }
    };
    ChannelSftp sftp = openSftp();
    SftpException error = assertThrows( SftpException.class, () -> sftp.rm( "keep.txt" ) );
    assertEquals( ChannelSftp.SSH_FX_PERMISSION_DENIED, error.id );
    // The message set through config reaches the client after the status text. The file also
    // stays, and no after event fires.
    assertTrue( error.getMessage().endsWith( ": Kept by policy" ), error.getMessage() );
    assertTrue( Files.exists( root.resolve( "keep.txt" ) ) );
    assertFalse( fired( "onFileRemove alice /keep.txt false" ) );
  }

  @Test
  void listenerChangesStatAttributesAndResolvedPaths() throws Exception {
    Files.write( root.resolve( "a.txt" ), new byte[10] );
    onEvent = ( name, arguments ) -> {
      // Rewrites the size that stat reports to 42, and maps the resolved path /elsewhere to
      // /virtual.
      if( name.equals( "onGetAttributes" ) ) {
        ( (long[]) arguments[5] )[0] = 42;
      } else if( name.equals( "onResolvePath" ) && arguments[2].equals( "/elsewhere" ) ) {
        ( (String[]) arguments[4] )[0] = "/virtual";
      }
    };
    ChannelSftp sftp = openSftp();
    assertEquals( 42, sftp.stat( "a.txt" ).getSize() );
    assertEquals( "/virtual", sftp.realpath( "elsewhere" ) );
  }

  @Test
  void restrictedUserStaysInTheHomeDirectory() throws Exception {
    home = "/home";
    Files.createDirectories( root.resolve( "home" ) );
    Files.write( root.resolve( "private.txt" ), new byte[1] );
    ChannelSftp sftp = openSftp();
    // Only one connection is open, so the first key of getConnections is this session's id. The
    // restriction is set after login and applies to that connection alone.
    server.config( "RestrictUserToHomeDir[" + server.getConnections().keySet().iterator().next() + "]=true" );
    assertEquals( "/home", sftp.pwd() );
    sftp.put( new ByteArrayInputStream( new byte[] { 5 } ), "mine.txt" );
    assertTrue( Files.exists( root.resolve( "home/mine.txt" ) ) );
    for( String outside : new String[] { "../private.txt", "/private.txt" } ) {
      SftpException error = assertThrows( SftpException.class, () -> sftp.get( outside, new ByteArrayOutputStream() ) );
      assertEquals( ChannelSftp.SSH_FX_PERMISSION_DENIED, error.id );
    }
  }

  /**
   * Opens the sftp subsystem on a channel of its own and returns the VERSION reply past its type.
   */
  private ByteStream initialize( Session session, int clientVersion ) throws Exception {
    channel = (ChannelSubsystem) session.openChannel( "subsystem" );
    channel.setSubsystem( "sftp" );
    in = new DataInputStream( channel.getInputStream() );
    out = channel.getOutputStream();
    channel.connect( 10000 );
    // Packet type 1 is INIT, carrying the client's version. The reply must be type 2, VERSION, and
    // the returned stream is left at the server's version field.
    ByteStream version = exchange( 1, clientVersion );
    assertEquals( 2, version.readByte() );
    return version;
  }

  /**
   * Sends a packet of the type and fields (int, long or string) and returns the reply.
   */
  private ByteStream exchange( int type, Object... fields ) throws Exception {
    ByteStream request = new ByteStream();
    request.writeByte( type );
    // Integer fields go out as four bytes and Long fields as eight, so offsets must be passed as
    // long literals such as 0L. Any other field is cast to String.
    for( Object field : fields ) {
      if( field instanceof Integer ) {
        request.writeInt( (Integer) field );
      } else if( field instanceof Long ) {
        request.writeLong( (Long) field );
      } else {
        request.writeString( (String) field );
      }
    }
    ByteStream framed = new ByteStream();
    // Writing the body as a string puts in front the four-byte length that frames every SFTP
    // packet. For example, INIT with version 3 is the five bytes 1, 0, 0, 0, 3 after a length of
    // 5.
    framed.writeString( request.toByteArray() );
    out.write( framed.toByteArray() );
    out.flush();
    byte[] reply = new byte[in.readInt()];
    in.readFully( reply );
    return new ByteStream( reply );
  }

  @Test
  void version6CarriesTheNewlineOwnerNamesAndCreateTime() throws Exception {
    server.setProtocolVersion( 6 );
    // With a newline EOL and version 6 negotiated, the VERSION reply carries a newline extension
    // whose value is that EOL.
    server.config( "ServerEOL=\n" );
    Path file = Files.write( root.resolve( "six.txt" ), new byte[6] );
    ByteStream version = initialize( connect( "secret" ), 6 );
    assertEquals( 6, version.readInt() );
    assertEquals( "newline", version.readString() );
    assertEquals( "\n", version.readString() );

    // Sends STAT (17) with request id 7 and all attribute flags set by -1; the reply must be ATTRS
    // (105) echoing id 7.
    ByteStream attributes = exchange( 17, 7, "/six.txt", -1 );
    assertEquals( 105, attributes.readByte() );
    assertEquals( 7, attributes.readInt() );
    assertEquals( SftpFileAttributes.SIZE | SftpFileAttributes.OWNER_GROUP | SftpFileAttributes.PERMISSIONS
        | SftpFileAttributes.ACCESS_TIME | SftpFileAttributes.CREATION_TIME | SftpFileAttributes.MODIFIED_TIME
        | SftpFileAttributes.BITS, attributes.readInt() );
    // Version 6 attributes follow in a fixed order: type, size, owner, group, permissions, then
    // access, creation and modify times, then the attribute bits and their valid mask.
    assertEquals( 1, attributes.readByte(), "a regular file" );
    assertEquals( 6, attributes.readLong() );
    assertEquals( Files.getOwner( file ).getName(), attributes.readString() );
    attributes.readString();
    // Masking with 0170000 keeps the file-type part of the mode, which is 0100000 for a regular
    // file.
    assertEquals( 0100000, attributes.readInt() & 0170000 );
    attributes.readLong();
    BasicFileAttributes times = Files.readAttributes( file, BasicFileAttributes.class );
    assertEquals( times.creationTime().to( TimeUnit.SECONDS ), attributes.readLong() );
    assertEquals( times.lastModifiedTime().to( TimeUnit.SECONDS ), attributes.readLong() );
    assertEquals( 0, attributes.readInt(), "not hidden" );
    attributes.readInt();
    assertEquals( 0, attributes.available() );
  }

  @Test
  void versionIsTheLowerOfTheClientsAndTheServers() throws Exception {
    Files.write( root.resolve( "four.txt" ), new byte[4] );
    server.setProtocolVersion( 4 );
    // The client offers 6 and the server is set to 4, so the negotiated version is the lower one,
    // 4.
    assertEquals( 4, initialize( connect( "secret" ), 6 ).readInt() );
    ByteStream attributes = exchange( 17, 7, "/four.txt", -1 );
    attributes.readBytes( 5 );
    assertEquals( SftpFileAttributes.SIZE | SftpFileAttributes.OWNER_GROUP | SftpFileAttributes.PERMISSIONS
        | SftpFileAttributes.ACCESS_TIME | SftpFileAttributes.CREATION_TIME
        | SftpFileAttributes.MODIFIED_TIME, attributes.readInt() );
    assertEquals( 1, attributes.readByte(), "the file type, from version 4" );
    assertEquals( 4, attributes.readLong() );
    attributes.readString();
    attributes.readString();
    // Skips the four-byte permissions and the access, creation and modify times at eight bytes
    // each, 28 bytes in all.
    attributes.readBytes( 4 + 3 * 8 );
    assertEquals( 0, attributes.available(), "no attribute bits before version 5" );

    server.setProtocolVersion( 6 );
    assertEquals( 3, initialize( connect( "secret" ), 3 ).readInt() );
  }

  @Test
  @Timeout( 30 )
  void bigDirectoryComesInSeveralRepliesAndASecondChannelWorks() throws Exception {
    for( int i = 0; i < 20; i++ ) {
      Files.write( root.resolve( "file" + i ), new byte[0] );
    }
    Session session = connect( "secret" );
    // The 400-byte limit is set for this connection before the subsystem opens, so the twenty
    // names must be split across replies.
    server.config( "DirListBufferSize[" + server.getConnections().keySet().iterator().next() + "]=400" );
    initialize( session, 3 );
    // Sends OPENDIR (11) for the root with id 1; the HANDLE reply's type and id are skipped to
    // reach the handle string.
    ByteStream handle = exchange( 11, 1, "/" );
    handle.readBytes( 5 );
    String name = handle.readString();
    int replies = 0;
    int entries = 0;
    // READDIR (12) repeats while the replies are NAME (104), and the first other reply ends the
    // listing. The timeout guards against a loop that never ends.
    for( ByteStream names = exchange( 12, 2, name ); names.readByte() == 104;
        names = exchange( 12, 2, name ) ) {
      // After the type byte, each NAME body must stay under the 400-byte limit. The request id is
      // skipped and the entry count is added to the total.
      assertTrue( names.available() < 400 );
      names.readInt();
      entries += names.readInt();
      replies++;
    }
    assertEquals( 20, entries );
    assertTrue( replies > 1, "replies: " + replies );

    channel.disconnect();
    ChannelSftp sftp = (ChannelSftp) session.openChannel( "sftp" );
    sftp.connect( 10000 );
    assertEquals( 20, sftp.ls( "/" ).size() );
  }

  @Test
  void failedRequestAnswersFailureAndTheChannelGoesOn() throws Exception {
    initialize( connect( "secret" ), 3 );
    ByteStream handle = exchange( 11, 1, "/" );
    handle.readBytes( 5 );
    // READ (5) on a directory handle, with an eight-byte offset of 0 and a length of 10, must
    // answer STATUS (101) for id 2 with a failure code.
    ByteStream status = exchange( 5, 2, handle.readString(), 0L, 10 );
    assertEquals( 101, status.readByte() );
    assertEquals( 2, status.readInt() );
    assertEquals( ChannelSftp.SSH_FX_FAILURE, status.readInt(), "READ on a directory handle" );

    // Sends MKDIR (14) with only the permissions flag and mode 0777. The server must answer OK on
    // the same channel after the earlier failure.
    ByteStream made = exchange( 14, 3, "/made", SftpFileAttributes.PERMISSIONS, 0777 );
    made.readBytes( 5 );
    assertEquals( ChannelSftp.SSH_FX_OK, made.readInt() );
    // A directory made locally with default permissions carries the same umask. Matching it shows
    // the requested 0777 was narrowed the way mkdir narrows it.
    assertEquals( Files.getPosixFilePermissions( Files.createDirectory( root.resolve( "plain" ) ) ),
        Files.getPosixFilePermissions( root.resolve( "made" ) ), "mkdir's mode, less the umask" );
  }
}
