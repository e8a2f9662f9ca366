package ElviLio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSubsystem;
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

class SftpServerTest extends ServerTestBase {

  @Test
  void sessionServesEachOperationAndFiresItsEvents() throws Exception {
    server.setProtocolVersion( 5 );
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
    Path moved = root.resolve( "dir/moved.bin" );
    assertEquals( 0640, sftp.stat( "dir/moved.bin" ).getPermissions() & 0777 );
    assertEquals( 1_000_000, Files.getLastModifiedTime( moved ).to( TimeUnit.SECONDS ) );
    assertEquals( content.length, sftp.lstat( "/dir/moved.bin" ).getSize() );
    sftp.rm( "dir/moved.bin" );
    sftp.rmdir( "dir" );
    assertFalse( Files.exists( root.resolve( "dir" ) ) );

    for( String event : new String[] { "onListing alice ", "onTransfer alice /big.bin true", "onTransfer alice /big.bin false",
        "onOffset alice ", "onPath alice /big.bin", "onTransfer alice /up.bin true", "onOffsetFlag alice ",
        "onSecondaryEntry alice /dir true", "onSecondaryEntry alice /dir false", "onNamed alice /up.bin true",
        "onNamed alice /up.bin false", "onFlag alice /dir true", "onFlag alice /dir false",
        "onEntryFlag alice /dir/moved.bin true", "onEntryFlag alice /dir/moved.bin false", "onEntry alice /dir/moved.bin",
        "onStatus alice /dir/moved.bin true", "onStatus alice /dir/moved.bin false", "onSecondaryFlag alice /dir true",
        "onSecondaryFlag alice /dir false" } ) {
      assertTrue( fired( event ), event );
    }
  }

  @Test
  void listenerRefusesAnOperationWithItsStatusAndMessage() throws Exception {
    Files.write( root.resolve( "keep.txt" ), new byte[] { 1 } );
    onEvent = ( name, arguments ) -> {
      if( name.equals( "onStatus" ) && (Boolean) arguments[3] ) {
        server.config( "SFTPErrorMessage[" + arguments[0] + "]=Kept by policy" );
        ( (int[]) arguments[4] )[0] = ChannelSftp.SSH_FX_PERMISSION_DENIED;
      }
    };
    ChannelSftp sftp = openSftp();
    SftpException error = assertThrows( SftpException.class, () -> sftp.rm( "keep.txt" ) );
    assertEquals( ChannelSftp.SSH_FX_PERMISSION_DENIED, error.id );
    assertTrue( error.getMessage().endsWith( ": Kept by policy" ), error.getMessage() );
    assertTrue( Files.exists( root.resolve( "keep.txt" ) ) );
    assertFalse( fired( "onStatus alice /keep.txt false" ) );
  }

  @Test
  void listenerChangesStatAttributesAndResolvedPaths() throws Exception {
    Files.write( root.resolve( "a.txt" ), new byte[10] );
    onEvent = ( name, arguments ) -> {
      if( name.equals( "onEntry" ) ) {
        ( (long[]) arguments[5] )[0] = 42;
      } else if( name.equals( "onListing" ) && arguments[2].equals( "/elsewhere" ) ) {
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
    server.config( "RestrictUserToHomeDir[" + server.getConnections().keySet().iterator().next() + "]=true" );
    assertEquals( "/home", sftp.pwd() );
    sftp.put( new ByteArrayInputStream( new byte[] { 5 } ), "mine.txt" );
    assertTrue( Files.exists( root.resolve( "home/mine.txt" ) ) );
    for( String outside : new String[] { "../private.txt", "/private.txt" } ) {
      SftpException error = assertThrows( SftpException.class, () -> sftp.get( outside, new ByteArrayOutputStream() ) );
      assertEquals( ChannelSftp.SSH_FX_PERMISSION_DENIED, error.id );
    }
  }

  private static ByteStream exchange( DataInputStream in, OutputStream out, ByteStream request ) throws Exception {
    ByteStream framed = new ByteStream();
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
    server.config( "ServerEOL=\n" );
    Path file = Files.write( root.resolve( "six.txt" ), new byte[6] );
    ChannelSubsystem channel = (ChannelSubsystem) connect( "secret" ).openChannel( "subsystem" );
    channel.setSubsystem( "sftp" );
    DataInputStream in = new DataInputStream( channel.getInputStream() );
    OutputStream out = channel.getOutputStream();
    channel.connect( 10000 );

    ByteStream init = new ByteStream();
    init.writeByte( 1 );
    init.writeInt( 6 );
    ByteStream version = exchange( in, out, init );
    assertEquals( 2, version.readByte() );
    assertEquals( 6, version.readInt() );
    assertEquals( "newline", version.readString() );
    assertEquals( "\n", version.readString() );

    ByteStream stat = new ByteStream();
    stat.writeByte( 17 );
    stat.writeInt( 7 );
    stat.writeString( "/six.txt" );
    stat.writeInt( -1 );
    ByteStream attributes = exchange( in, out, stat );
    assertEquals( 105, attributes.readByte() );
    assertEquals( 7, attributes.readInt() );
    assertEquals( SftpFileAttributes.SIZE | SftpFileAttributes.OWNER_GROUP | SftpFileAttributes.PERMISSIONS
        | SftpFileAttributes.ACCESS_TIME | SftpFileAttributes.CREATION_TIME | SftpFileAttributes.MODIFIED_TIME
        | SftpFileAttributes.BITS, attributes.readInt() );
    assertEquals( 1, attributes.readByte(), "a regular file" );
    assertEquals( 6, attributes.readLong() );
    assertEquals( Files.getOwner( file ).getName(), attributes.readString() );
    attributes.readString();
    assertEquals( 0100000, attributes.readInt() & 0170000 );
    attributes.readLong();
    BasicFileAttributes times = Files.readAttributes( file, BasicFileAttributes.class );
    assertEquals( times.creationTime().to( TimeUnit.SECONDS ), attributes.readLong() );
    assertEquals( times.lastModifiedTime().to( TimeUnit.SECONDS ), attributes.readLong() );
    assertEquals( 0, attributes.readInt(), "not hidden" );
    attributes.readInt();
    assertEquals( 0, attributes.available() );
  }
}
