/*
 * Serves SFTP requests arriving on one SSH channel: it reassembles the channel's bytes into
 * length-prefixed packets, answers INIT with the negotiated version, and turns every other request
 * into file-system calls on paths mapped under the root directory. Most requests call the server's
 * notify method twice, once before the work with a one-element error array the listener can set to
 * refuse, and once after it succeeds. The negotiated version, the map of open handles and the
 * pending error message are shared state, and the version decides the layout of attributes, names
 * and flags. Closing the SFTP channel resets all of it.
 */
package ElviLio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.net.Socket;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An SSH connection that serves the SFTP subsystem, versions 3 to 6, on its SFTP
 * channel, with the files under the root directory, and fires the server's events.
 */
public class SftpServerConnection extends SshServerConnection {

  /**
   * Packet types, sent as the first byte of each packet: requests 1 to 18 and replies 101 to 105;
   * any other request type gets STATUS_OP_UNSUPPORTED.
   */
  private static final int INIT = 1;
  private static final int VERSION = 2;
  private static final int OPEN = 3;
  private static final int CLOSE = 4;
  private static final int READ = 5;
  private static final int WRITE = 6;
  private static final int LSTAT = 7;
  private static final int FSTAT = 8;
  private static final int SETSTAT = 9;
  private static final int FSETSTAT = 10;
  private static final int OPENDIR = 11;
  private static final int READDIR = 12;
  private static final int REMOVE = 13;
  private static final int MKDIR = 14;
  private static final int RMDIR = 15;
  private static final int REALPATH = 16;
  private static final int STAT = 17;
  private static final int RENAME = 18;
  private static final int STATUS = 101;
  private static final int HANDLE = 102;
  private static final int DATA = 103;
  private static final int NAME = 104;
  private static final int ATTRS = 105;

  /**
   * Status codes of STATUS replies; statusOf sends 11 only from version 4 and 18 only from version
   * 6, and sends STATUS_FAILURE in their place before that.
   */
  private static final int STATUS_OK = 0;
  private static final int STATUS_EOF = 1;
  private static final int STATUS_NO_SUCH_FILE = 2;
  private static final int STATUS_PERMISSION_DENIED = 3;
  private static final int STATUS_FAILURE = 4;
  private static final int STATUS_OP_UNSUPPORTED = 8;
  private static final int STATUS_FILE_ALREADY_EXISTS = 11;
  private static final int STATUS_DIR_NOT_EMPTY = 18;

  /** Version 3's uid/gid flag, which stands for {@link SftpFileAttributes#OWNER_GROUP}. */
  private static final int UIDGID = 0x2;
  /** Version 3's access and modification time flag. */
  private static final int ACMODTIME = 0x8;
  /**
   * Attribute flag bits of versions 4 to 6 that readAttributes reads past or discards; HIDDEN is
   * not a flag but a value of the attribute bits, set for names that start with a dot.
   */
  private static final int SUBSECOND_TIMES = 0x100;
  private static final int ALLOCATION_SIZE = 0x400;
  private static final int ACL = 0x40;
  private static final int TEXT_HINT = 0x800;
  private static final int MIME_TYPE = 0x1000;
  private static final int LINK_COUNT = 0x2000;
  private static final int UNTRANSLATED_NAME = 0x4000;
  private static final int CHANGE_TIME = 0x8000;
  private static final int HIDDEN = 0x4;

  private final SftpServer server;
  /**
   * protocolVersion is the configured ceiling, while version is what INIT agreed on and picks
   * every version-dependent layout; it starts at 3 until INIT arrives.
   */
  private int protocolVersion = 3;
  private int version = 3;
  private String rootDirectory = "";
  private String homeDirectory = "/";
  private boolean restrictedToHomeDir;
  private boolean resolveOwnerAndGroup = true;
  /**
   * Both sizes are in bytes; 262144 bounds a NAME reply and 65536 bounds the data of one READ
   * reply.
   */
  private int dirListBufferSize = 262144;
  private int transferBufferSize = 65536;
  /**
   * Octal mode given to newly created files when the OPEN request carries no permissions.
   */
  private int filePermissions = 0644;
  private String longName = "";
  private String errorMessage = "";
  private String sftpChannelId = "";
  /**
   * Holds the bytes of a packet whose end has not yet arrived, between calls of
   * receiveChannelData.
   */
  private final ByteArrayOutputStream input = new ByteArrayOutputStream();
  /**
   * Handle names are decimal strings from handleCount; the counter is not reset when the channel
   * closes, so a name is never handed out twice on one connection.
   */
  private final Map<String, OpenHandle> handles = new HashMap<>();
  private int handleCount;

  /** An open file or directory listing, with its path. */
  private static final class OpenHandle {
    /**
     * A file handle has a channel and no entries; a directory handle has a null channel and the
     * sorted entries still to be listed.
     */
    final String path;
    final FileChannel file;
    final boolean append;
    final Deque<Path> entries;

    OpenHandle( String path, FileChannel file, boolean append, Deque<Path> entries ) {
      this.path = path;
      this.file = file;
      this.append = append;
      this.entries = entries;
    }
  }

  /**
   * Keeps the SFTP-typed server for its notify methods and settings, beside the SshServer the
   * superclass holds.
   */
  public SftpServerConnection( SftpServer server, Socket socket, String sessionId ) {
    super( server, socket, sessionId );
    this.server = server;
  }

  /**
   * Sets the highest SFTP version that the connection speaks.
   */
  public void setProtocolVersion( int value ) { protocolVersion = value; }

  public String getRootDirectory() { return rootDirectory; }

  /**
   * Sets the directory that is served as "/"; empty serves the file system as it is.
   */
  public void setRootDirectory( String value ) { rootDirectory = value; }

  /**
   * Sets the user's home directory, as the listener returned it on login.
   */
  public void setAuthInfo( String value ) {
    // A null or empty home directory becomes "/", so resolve always has an absolute base.
    homeDirectory = value == null || value.isEmpty() ? "/" : value;
  }

  public boolean isRestrictedToHomeDir() { return restrictedToHomeDir; }

  public void setRestrictedToHomeDir( boolean value ) { restrictedToHomeDir = value; }

  public boolean isResolveOwnerAndGroup() { return resolveOwnerAndGroup; }

  /**
   * Sets whether versions 4 to 6 send owner and group names rather than numeric ids.
   */
  public void setResolveOwnerAndGroup( boolean value ) { resolveOwnerAndGroup = value; }

  /**
   * Returns the size in bytes of one directory listing reply: as many entries as fit, at least one.
   */
  public int getDirListBufferSize() { return dirListBufferSize; }

  public void setDirListBufferSize( int value ) { dirListBufferSize = value; }

  /**
   * Sets the most bytes that one READ reply carries.
   */
  public void setTransferBufferSize( int value ) { transferBufferSize = value; }

  /**
   * Sets the permissions of the files and directories that clients create without any.
   */
  public void setFilePermissions( int value ) { filePermissions = value; }

  public String getLongName() { return longName; }

  public void setLongName( String value ) { longName = value; }

  public String getErrorMessage() { return errorMessage; }

  /**
   * Sets the text of the next error status, in place of the usual one.
   */
  public void setErrorMessage( String value ) { errorMessage = value; }

  public String getSftpChannelId() { return sftpChannelId; }

  public void setSftpChannelId( String value ) { sftpChannelId = value; }

  /**
   * Forgets the SFTP channel when it closes, with its input, version and open handles,
   * so that the connection can serve another one.
   */
  @Override
  protected void channelClosed( String channelId ) {
    // Other channels of the same SSH connection are left untouched.
    if( !channelId.equals( sftpChannelId ) ) {
      return;
    }
    sftpChannelId = "";
    // Drops any partial packet so the next SFTP channel starts with a clean frame.
    input.reset();
    version = 3;
    // Open files are closed here because their handles become meaningless once the channel is
    // gone.
    for( OpenHandle handle : handles.values() ) {
      SshServer.closeQuietly( handle.file );
    }
    handles.clear();
  }

  /**
   * Collects the data of the SFTP channel into packets and serves each one.
   */
  @Override
  protected void receiveChannelData( String channelId, byte[] data ) {
    if( !channelId.equals( sftpChannelId ) ) {
      return;
    }
    // New data is appended to the leftover, then every complete packet is served. Example: with 10
    // bytes buffered and a first length field of 4, bytes 4 to 7 are served, offset becomes 8, and
    // the last 2 bytes wait for more data.
    input.write( data, 0, data.length );
    byte[] buffered = input.toByteArray();
    int offset = 0;
    while( buffered.length - offset >= 4 ) {
      int length = new ByteStream( buffered, offset, 4 ).readInt();
      // Stops when the packet body is not complete yet; the length field is read again on the next
      // call.
      if( buffered.length - offset - 4 < length ) {
        break;
      }
      serveRequest( new ByteStream( buffered, offset + 4, length ) );
      offset += 4 + length;
    }
    // Keeps only the unserved tail so the buffer does not grow with every packet.
    input.reset();
    input.write( buffered, offset, buffered.length - offset );
  }

  private void serveRequest( ByteStream request ) {
    // INIT has no request id, so it is handled before the id is read.
    int type = request.readByte() & 0xFF;
    if( type == INIT ) {
      // Agrees on the lower of the client's and the configured version. Example: a client asking
      // for 6 with protocolVersion 3 gets 3, and no newline extension is sent.
      version = Math.min( request.readInt(), protocolVersion );
      ByteStream reply = new ByteStream();
      reply.writeByte( VERSION );
      reply.writeInt( version );
      if( version >= 4 ) {
        reply.writeString( "newline" );
        reply.writeString( server.getServerEol() );
      }
      send( reply );
      return;
    }
    int id = request.readInt();
    try {
      // Any IOException or RuntimeException from a request turns into a STATUS reply carrying the
      // exception's simple class name, so one failed request does not end the channel.
      serveFileRequest( type, id, request );
    } catch( IOException | RuntimeException e ) {
      sendStatus( id, statusOf( e ), e.getClass().getSimpleName() );
    }
  }

  /**
   * Maps file-system exceptions to status codes; the version checks keep codes away from clients
   * whose version does not define them, and anything unmatched is a plain failure.
   */
  private int statusOf( Exception e ) {
    if( e instanceof NoSuchFileException ) {
      return STATUS_NO_SUCH_FILE;
    } else if( e instanceof AccessDeniedException ) {
      return STATUS_PERMISSION_DENIED;
    } else if( e instanceof FileAlreadyExistsException && version >= 4 ) {
      return STATUS_FILE_ALREADY_EXISTS;
    } else if( e instanceof DirectoryNotEmptyException && version >= 6 ) {
      return STATUS_DIR_NOT_EMPTY;
    }
    return STATUS_FAILURE;
  }

  private void serveFileRequest( int type, int id, ByteStream request ) throws IOException {
    String session = getSessionId();
    String user = getUserName();
    // The listeners write a nonzero status code into error[0] to refuse the request; refused then
    // sends that code.
    int[] error = { 0 };
    switch( type ) {
      case OPEN: {
        // The path is resolved, and checked against the home restriction, before the listener sees
        // it.
        String path = resolve( readName( request ) );
        int access = request.readInt();
        // The separate flags word exists only from version 5; before that, access carries the
        // pflags.
        int flags = version >= 5 ? request.readInt() : 0;
        SftpFileAttributes attributes = readAttributes( request );
        String[] handle = { "" };
        server.notifyFileOpen( session, user, path, access, flags, attributes, handle, true, error );
        if( refused( id, error ) ) {
          return;
        }
        // Existence is checked before opening, because the open may create the file and only new
        // files get attributes set.
        Path file = realPath( path );
        boolean existed = Files.exists( file );
        Set<OpenOption> options = openOptions( access, flags );
        FileChannel channel = FileChannel.open( file, options );
        if( !existed ) {
          // A new file with no requested permissions gets filePermissions, and the flag is set so
          // the listener's second call sees them.
          if( ( attributes.getFlags() & SftpFileAttributes.PERMISSIONS ) == 0 ) {
            attributes.setFlags( attributes.getFlags() | SftpFileAttributes.PERMISSIONS );
            attributes.setPermissions( filePermissions );
          }
          try {
            applyAttributes( file, attributes );
          } catch( IOException e ) {
            // The channel is closed before rethrowing so a failed attribute change leaves no open
            // file with no handle.
            channel.close();
            throw e;
          }
        }
        // The listener's handle value is replaced by the generated name, which is what the second
        // notification and the reply carry. Append is the 0x18 bits of the version 5 flags, or bit
        // 0x4 of the older access word.
        handle[0] = addHandle( new OpenHandle( path, channel,
            ( version >= 5 ? flags & 0x18 : access & 0x4 ) != 0, null ) );
        server.notifyFileOpen( session, user, path, access, flags, attributes, handle, false, error );
        sendHandle( id, handle[0] );
        return;
      }
      case READ: {
        String handle = request.readString();
        OpenHandle open = handle( handle );
        long offset = request.readLong();
        // The read is capped at transferBufferSize. Example: a request for 1048576 bytes with the
        // default 65536 returns at most 65536, and the client asks again at the next offset.
        int length = Math.min( request.readInt(), transferBufferSize );
        server.notifyFileRead( session, user, handle, offset, length, error );
        if( refused( id, error ) ) {
          return;
        }
        // A negative length gives an empty buffer rather than an allocation error.
        ByteBuffer buffer = ByteBuffer.allocate( Math.max( length, 0 ) );
        // The positional read leaves the channel's own position alone; -1 means the offset is at
        // or past the end.
        int count = open.file.read( buffer, offset );
        if( count < 0 ) {
          sendStatus( id, STATUS_EOF, "End of file" );
          return;
        }
        ByteStream reply = packet( DATA, id );
        // Only the count bytes actually read are sent, so a short read near the end of the file
        // gives a short DATA reply.
        reply.writeString( Arrays.copyOf( buffer.array(), count ) );
        send( reply );
        return;
      }
      case WRITE: {
        String handle = request.readString();
        OpenHandle open = handle( handle );
        long offset = request.readLong();
        ByteBuffer data = ByteBuffer.wrap( request.readStringBytes() );
        server.notifyFileWrite( session, user, handle, offset, true, error );
        if( refused( id, error ) ) {
          return;
        }
        // Append handles write at the current end of the file and ignore the client's offset.
        long position = open.append ? open.file.size() : offset;
        // A positional write may write fewer bytes than asked, so it loops until the buffer is
        // drained.
        while( data.hasRemaining() ) {
          position += open.file.write( data, position );
        }
        server.notifyFileWrite( session, user, handle, offset, false, error );
        break;
      }
      case CLOSE: {
        String handle = request.readString();
        // Looking the handle up first makes an unknown handle fail with "Invalid handle" before
        // the listener is called.
        server.notifyFileClose( session, user, handle( handle ).path, handle, error );
        if( refused( id, error ) ) {
          return;
        }
        // The handle is removed from the map so it can no longer be used.
        SshServer.closeQuietly( handles.remove( handle ).file );
        break;
      }
      case OPENDIR: {
        String path = resolve( readName( request ) );
        server.notifyDirList( session, user, path, true, error );
        if( refused( id, error ) ) {
          return;
        }
        Path directory = realPath( path );
        if( !Files.isDirectory( directory ) ) {
          // A missing path and a non-directory are told apart, so the client gets NO_SUCH_FILE
          // only for the first.
          throw Files.exists( directory ) ? new NotDirectoryException( path )
              : new NoSuchFileException( path );
        }
        // The listing is read once, sorted by path, and kept in the handle; READDIR hands it out
        // in pieces, so entries added later are not shown.
        try( Stream<Path> entries = Files.list( directory ) ) {
          sendHandle( id, addHandle( new OpenHandle( path, null, false,
              entries.sorted().collect( Collectors.toCollection( ArrayDeque::new ) ) ) ) );
        }
        return;
      }
      case READDIR: {
        OpenHandle open = handle( request.readString() );
        // The closing notification is sent only when the listing is exhausted, right before the
        // EOF status.
        if( open.entries.isEmpty() ) {
          server.notifyDirList( session, user, open.path, false, error );
          sendStatus( id, STATUS_EOF, "End of directory" );
          return;
        }
        ByteStream names = new ByteStream();
        int count = 0;
        while( !open.entries.isEmpty() ) {
          Path entry = open.entries.poll();
          ByteStream name = new ByteStream();
          try {
            // Each entry is encoded on its own first so its size is known before deciding whether
            // it fits; attributes do not follow symlinks, so a link is listed as a link.
            writeName( name, entry.getFileName().toString(), attributesOf( entry, false ) );
          } catch( NoSuchFileException gone ) {
            // removed since the directory was opened
            continue;
          }
          // the reply's type, id and count (9 bytes), then the entries that fit; the next READDIR goes on
          if( count > 0 && 9 + names.available() + name.available() > dirListBufferSize ) {
            // The entry that did not fit goes back to the front of the deque for the next READDIR.
            // The count > 0 check means one oversized entry is still sent alone rather than never.
            open.entries.push( entry );
            break;
          }
          names.writeBytes( name.toByteArray() );
          count++;
        }
        ByteStream reply = packet( NAME, id );
        reply.writeInt( count );
        reply.writeBytes( names.toByteArray() );
        send( reply );
        return;
      }
      case REMOVE: {
        String path = resolve( readName( request ) );
        server.notifyFileRemove( session, user, path, true, error );
        if( refused( id, error ) ) {
          return;
        }
        // A directory is refused here, with no link following, so REMOVE never deletes a
        // directory; the exception becomes STATUS_FAILURE.
        if( Files.isDirectory( realPath( path ), LinkOption.NOFOLLOW_LINKS ) ) {
          throw new FileSystemException( path, null, "Is a directory" );
        }
        Files.delete( realPath( path ) );
        server.notifyFileRemove( session, user, path, false, error );
        break;
      }
      case MKDIR: {
        String path = resolve( readName( request ) );
        SftpFileAttributes attributes = readAttributes( request );
        server.notifyDirCreate( session, user, path, attributes, true, error );
        if( refused( id, error ) ) {
          return;
        }
        // created with the requested mode, so that the umask applies as it does to mkdir(2)
        int flags = attributes.getFlags();
        // With no requested permissions the directory gets 0777, which the umask then narrows.
        int mode = ( flags & SftpFileAttributes.PERMISSIONS ) != 0 ? attributes.getPermissions() : 0777;
        Files.createDirectory( realPath( path ), PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString( permissionsOf( mode ) ) ) );
        // The permissions flag is cleared while applying the rest, so the mode is not set again
        // past the umask, then restored so the listener sees the attributes as they were sent.
        attributes.setFlags( flags & ~SftpFileAttributes.PERMISSIONS );
        applyAttributes( realPath( path ), attributes );
        attributes.setFlags( flags );
        server.notifyDirCreate( session, user, path, attributes, false, error );
        break;
      }
      case RMDIR: {
        String path = resolve( readName( request ) );
        server.notifyDirRemove( session, user, path, true, error );
        if( refused( id, error ) ) {
          return;
        }
        // Symlinks are not followed, so a link to a directory is reported as not a directory;
        // NotDirectoryException becomes STATUS_FAILURE.
        if( !Files.isDirectory( realPath( path ), LinkOption.NOFOLLOW_LINKS ) ) {
          throw Files.exists( realPath( path ), LinkOption.NOFOLLOW_LINKS )
              ? new NotDirectoryException( path ) : new NoSuchFileException( path );
        }
        Files.delete( realPath( path ) );
        server.notifyDirRemove( session, user, path, false, error );
        break;
      }
      case SETSTAT:
      case FSETSTAT: {
        // SETSTAT names a path, while FSETSTAT takes the path of an open handle; both then change
        // the file by its path.
        String path = type == SETSTAT ? resolve( readName( request ) )
            : handle( request.readString() ).path;
        SftpFileAttributes attributes = readAttributes( request );
        server.notifySetAttributes( session, user, path, attributes, true, error );
        if( refused( id, error ) ) {
          return;
        }
        applyAttributes( realPath( path ), attributes );
        server.notifySetAttributes( session, user, path, attributes, false, error );
        break;
      }
      case STAT:
      case LSTAT:
      case FSTAT: {
        String path = type == FSTAT ? handle( request.readString() ).path : resolve( readName( request ) );
        // Versions 4 and up send a flags word after the path; version 3 does not, so it is read
        // only when bytes remain.
        int flags = request.available() >= 4 ? request.readInt() : 0;
        // LSTAT alone does not follow a final symlink.
        SftpFileAttributes attributes = attributesOf( realPath( path ), type != LSTAT );
        // The listener may change the attributes before they are written into the ATTRS reply.
        server.notifyGetAttributes( session, user, path, flags, attributes, error );
        if( refused( id, error ) ) {
          return;
        }
        ByteStream reply = packet( ATTRS, id );
        writeAttributes( reply, attributes );
        send( reply );
        return;
      }
      case RENAME: {
        String path = resolve( readName( request ) );
        String newPath = resolve( readName( request ) );
        // Rename flags exist only from version 5; bit 0x1 allows replacing an existing target, and
        // without it the move fails if the target exists, which statusOf reports.
        int flags = version >= 5 ? request.readInt() : 0;
        server.notifyFileRename( session, user, path, newPath, flags, true, error );
        if( refused( id, error ) ) {
          return;
        }
        if( ( flags & 0x1 ) != 0 ) {
          Files.move( realPath( path ), realPath( newPath ), StandardCopyOption.REPLACE_EXISTING );
        } else {
          Files.move( realPath( path ), realPath( newPath ) );
        }
        server.notifyFileRename( session, user, path, newPath, flags, false, error );
        break;
      }
      case REALPATH: {
        String path = readName( request );
        // The control byte is optional and only read from version 6.
        int control = version >= 6 && request.available() > 0 ? request.readByte() : 0;
        // The resolved path is passed in an array so the listener can replace the answer.
        String[] realPath = { resolve( path ) };
        server.notifyResolvePath( session, user, path, control, realPath, error );
        if( refused( id, error ) ) {
          return;
        }
        SftpFileAttributes attributes = new SftpFileAttributes();
        // A path that does not exist is still answered, with an empty attribute set.
        if( Files.exists( realPath( realPath[0] ) ) ) {
          attributes = attributesOf( realPath( realPath[0] ), true );
        }
        ByteStream reply = packet( NAME, id );
        reply.writeInt( 1 );
        writeName( reply, realPath[0], attributes );
        send( reply );
        return;
      }
      // Unknown request types get STATUS_OP_UNSUPPORTED; the cases that break out of the switch
      // instead fall through to the OK status below.
      default:
        sendStatus( id, STATUS_OP_UNSUPPORTED, "Operation " + type + " is not supported" );
        return;
    }
    sendStatus( id, STATUS_OK, "OK" );
  }

  // ///////////////// Paths and handles

  private String readName( ByteStream request ) {
    // Names use the connection's charset, unlike handles and extension strings, which are read as
    // UTF-8.
    return request.readString( getCharset() );
  }

  /**
   * Folds "." and ".." without touching the file system. Example: "/a/./b/../c" gives "/a/c"; a
   * ".." at the top is dropped, so "/../x" gives "/x".
   */
  private static String normalize( String path ) {
    Deque<String> parts = new ArrayDeque<>();
    for( String part : path.split( "/" ) ) {
      if( part.equals( ".." ) ) {
        parts.pollLast();
      } else if( !part.isEmpty() && !part.equals( "." ) ) {
        parts.add( part );
      }
    }
    return "/" + String.join( "/", parts );
  }

  /**
   * Resolves a client's path against the home directory; refuses a path outside
   * the home directory when the user is restricted to it.
   */
  private String resolve( String path ) throws AccessDeniedException {
    // Relative paths are joined to the home directory. Example: home "/home/u" and "docs" give
    // "/home/u/docs".
    String home = normalize( homeDirectory );
    String resolved = normalize( path.startsWith( "/" ) ? path : home + "/" + path );
    // Compares against home plus "/" so a sibling like "/home/user2" does not pass as under
    // "/home/u"; with home "/" every path passes.
    if( restrictedToHomeDir && !resolved.equals( home )
        && !resolved.startsWith( home.equals( "/" ) ? home : home + "/" ) ) {
      throw new AccessDeniedException( path );
    }
    return resolved;
  }

  private Path realPath( String path ) {
    // With a root directory, the client's absolute path is joined under it. Example: root "/srv"
    // and "/a/b" give "/srv/a/b".
    return rootDirectory.isEmpty() ? Paths.get( path ) : Paths.get( rootDirectory, path );
  }

  private String addHandle( OpenHandle handle ) {
    String name = Integer.toString( ++handleCount );
    handles.put( name, handle );
    return name;
  }

  /**
   * Unknown handles raise a FileSystemException, which the request loop turns into STATUS_FAILURE.
   */
  private OpenHandle handle( String name ) throws IOException {
    OpenHandle handle = handles.get( name );
    if( handle == null ) {
      throw new FileSystemException( name, null, "Invalid handle" );
    }
    return handle;
  }

  /**
   * Maps the pflags (versions 3 and 4), or the desired access and the flags (from
   * version 5), to open options.
   */
  private Set<OpenOption> openOptions( int access, int flags ) {
    // Writing is asked for by access bits 0x6, or from version 5 by the append bits 0x18; the low
    // three flag bits give the disposition.
    boolean write = ( access & 0x6 ) != 0 || version >= 5 && ( flags & 0x18 ) != 0;
    int disposition = flags & 0x7;
    // Older versions have no disposition, so it is built from the pflags on the scale version 5
    // uses. Example: CREAT with TRUNC (0x8 | 0x10) gives 1, which adds CREATE and
    // TRUNCATE_EXISTING; no CREAT and no TRUNC gives 2, which opens only an existing file.
    if( version < 5 ) {
      // CREAT and EXCL: create new; CREAT and TRUNC: create or truncate; CREAT: open or create;
      // TRUNC: truncate existing; else open existing
      boolean truncate = ( access & 0x10 ) != 0;
      disposition = ( access & 0x8 ) == 0 ? ( truncate ? 4 : 2 )
          : ( access & 0x20 ) != 0 ? 0 : truncate ? 1 : 3;
    }
    Set<OpenOption> options = new HashSet<>();
    // READ is added when asked for, or when nothing asks to write, so a channel is never opened
    // with neither option.
    if( ( access & 0x1 ) != 0 || !write ) {
      options.add( StandardOpenOption.READ );
    }
    if( write ) {
      options.add( StandardOpenOption.WRITE );
    }
    if( disposition == 0 ) {
      options.add( StandardOpenOption.CREATE_NEW );
    } else if( disposition == 1 || disposition == 3 ) {
      options.add( StandardOpenOption.CREATE );
    }
    if( disposition == 1 || disposition == 4 ) {
      options.add( StandardOpenOption.TRUNCATE_EXISTING );
    }
    return options;
  }

  // ///////////////// Replies

  private static ByteStream packet( int type, int id ) {
    // Every reply starts with its type byte and the request id it answers.
    ByteStream packet = new ByteStream();
    packet.writeByte( type );
    packet.writeInt( id );
    return packet;
  }

  private void send( ByteStream packet ) {
    // Wraps the packet in its uint32 length, the frame receiveChannelData expects on the way in.
    ByteStream framed = new ByteStream();
    framed.writeString( packet.toByteArray() );
    try {
      sendChannelData( sftpChannelId, framed.toByteArray() );
    } catch( IOException e ) {
      // Wrapped so the reply helpers need not declare IOException.
      throw new UncheckedIOException( e );
    }
  }

  private void sendHandle( int id, String handle ) {
    ByteStream reply = packet( HANDLE, id );
    reply.writeString( handle );
    send( reply );
  }

  /**
   * Sends a status; the error message, when set, replaces the text of an error.
   */
  private void sendStatus( int id, int code, String message ) {
    // A custom error message is used for one error reply only and then cleared; OK and EOF never
    // use it.
    if( code != STATUS_OK && code != STATUS_EOF && !errorMessage.isEmpty() ) {
      message = errorMessage;
      errorMessage = "";
    }
    ByteStream reply = packet( STATUS, id );
    reply.writeInt( code );
    reply.writeString( message );
    // The language tag of the status text.
    reply.writeString( "en" );
    send( reply );
  }

  private boolean refused( int id, int[] error ) {
    if( error[0] == 0 ) {
      return false;
    }
    sendStatus( id, error[0], "Refused by the server" );
    return true;
  }

  // ///////////////// Attributes

  private SftpFileAttributes attributesOf( Path path, boolean followLinks ) throws IOException {
    // Reads the "unix" attribute view, which gives uid, gid and mode beside the basic times;
    // followLinks decides whether a final symlink is read or followed.
    Map<String, Object> unix = Files.readAttributes( path, "unix:*",
        followLinks ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS } );
    SftpFileAttributes attributes = new SftpFileAttributes();
    // Creation time is offered from version 4 and attribute bits from version 5, matching what
    // writeAttributes can encode.
    attributes.setFlags( SftpFileAttributes.SIZE | SftpFileAttributes.PERMISSIONS
        | SftpFileAttributes.ACCESS_TIME | SftpFileAttributes.MODIFIED_TIME
        | SftpFileAttributes.OWNER_GROUP | ( version >= 4 ? SftpFileAttributes.CREATION_TIME : 0 )
        | ( version >= 5 ? SftpFileAttributes.BITS : 0 ) );
    attributes.setSize( (Long) unix.get( "size" ) );
    attributes.setPermissions( (Integer) unix.get( "mode" ) );
    // Times are truncated to whole seconds.
    attributes.setAccessTime( ( (FileTime) unix.get( "lastAccessTime" ) ).to( TimeUnit.SECONDS ) );
    attributes.setModifiedTime( ( (FileTime) unix.get( "lastModifiedTime" ) ).to( TimeUnit.SECONDS ) );
    attributes.setCreationTime( ( (FileTime) unix.get( "creationTime" ) ).to( TimeUnit.SECONDS ) );
    // Names are sent only from version 4 and when resolution is on; otherwise the numeric ids are
    // sent as decimal strings.
    boolean names = version >= 4 && resolveOwnerAndGroup;
    attributes.setOwner( names ? ( (UserPrincipal) unix.get( "owner" ) ).getName()
        : String.valueOf( unix.get( "uid" ) ) );
    attributes.setGroup( names ? ( (GroupPrincipal) unix.get( "group" ) ).getName()
        : String.valueOf( unix.get( "gid" ) ) );
    // Only the hidden bit is reported, and marked valid, for names that start with a dot.
    attributes.setAttribBits( path.getFileName() != null && path.getFileName().toString().startsWith( "." )
        ? HIDDEN : 0 );
    attributes.setAttribBitsValid( HIDDEN );
    return attributes;
  }

  private void applyAttributes( Path path, SftpFileAttributes attributes ) throws IOException {
    int flags = attributes.getFlags();
    if( ( flags & SftpFileAttributes.SIZE ) != 0 ) {
      // Opening with "rw" and setting the length truncates or extends the file to the requested
      // size.
      try( RandomAccessFile file = new RandomAccessFile( path.toFile(), "rw" ) ) {
        file.setLength( attributes.getSize() );
      }
    }
    if( ( flags & SftpFileAttributes.PERMISSIONS ) != 0 ) {
      // Only the permission and setuid, setgid and sticky bits are applied; file type bits sent by
      // the client are dropped.
      Files.setAttribute( path, "unix:mode", attributes.getPermissions() & 07777 );
    }
    if( ( flags & ( SftpFileAttributes.ACCESS_TIME | SftpFileAttributes.MODIFIED_TIME ) ) != 0 ) {
      // A null time leaves that time unchanged, so only the requested ones are set; the creation
      // time is never changed.
      Files.getFileAttributeView( path, BasicFileAttributeView.class ).setTimes(
          ( flags & SftpFileAttributes.MODIFIED_TIME ) != 0
              ? FileTime.from( attributes.getModifiedTime(), TimeUnit.SECONDS ) : null,
          ( flags & SftpFileAttributes.ACCESS_TIME ) != 0
              ? FileTime.from( attributes.getAccessTime(), TimeUnit.SECONDS ) : null,
          null );
    }
    if( ( flags & SftpFileAttributes.OWNER_GROUP ) != 0 ) {
      // a name, or a numeric id where no such name exists
      UserPrincipalLookupService principals = path.getFileSystem().getUserPrincipalLookupService();
      Files.setAttribute( path, "posix:owner", principals.lookupPrincipalByName( attributes.getOwner() ) );
      Files.setAttribute( path, "posix:group",
          principals.lookupPrincipalByGroupName( attributes.getGroup() ) );
    }
  }

  private static int numericId( String id ) {
    // Turns a decimal id string into an int for version 3; a name such as "staff" gives 0.
    return id.matches( "\\d+" ) ? Integer.parseInt( id ) : 0;
  }

  private void writeAttributes( ByteStream packet, SftpFileAttributes attributes ) {
    int flags = attributes.getFlags();
    // Version 3 flags are rebuilt from the internal ones: OWNER_GROUP becomes UIDGID and either
    // time becomes ACMODTIME.
    if( version < 4 ) {
      packet.writeInt( flags
          & ( SftpFileAttributes.SIZE | SftpFileAttributes.PERMISSIONS | SftpFileAttributes.EXTENDED )
          | ( ( flags & SftpFileAttributes.OWNER_GROUP ) != 0 ? UIDGID : 0 )
          | ( ( flags & ( SftpFileAttributes.ACCESS_TIME | SftpFileAttributes.MODIFIED_TIME ) ) != 0
              ? ACMODTIME : 0 ) );
    } else {
      // Only flags whose fields are written below are kept, so the flags never promise a field
      // that is not sent.
      flags &= SftpFileAttributes.SIZE | SftpFileAttributes.PERMISSIONS | SftpFileAttributes.ACCESS_TIME
          | SftpFileAttributes.CREATION_TIME | SftpFileAttributes.MODIFIED_TIME
          | SftpFileAttributes.OWNER_GROUP | SftpFileAttributes.EXTENDED
          | ( version >= 5 ? SftpFileAttributes.BITS : 0 );
      packet.writeInt( flags );
      int format = attributes.getPermissions() & 0170000;
      // From version 4 a type byte follows the flags: 1 for a regular file, 2 for a directory, 3
      // for a symlink and 5 for anything else, taken from the mode's file type bits.
      packet.writeByte( format == 0100000 ? 1 : format == 0040000 ? 2 : format == 0120000 ? 3 : 5 );
    }
    if( ( flags & SftpFileAttributes.SIZE ) != 0 ) {
      packet.writeLong( attributes.getSize() );
    }
    if( ( flags & SftpFileAttributes.OWNER_GROUP ) != 0 ) {
      if( version < 4 ) {
        packet.writeInt( numericId( attributes.getOwner() ) );
        packet.writeInt( numericId( attributes.getGroup() ) );
      } else {
        packet.writeString( attributes.getOwner() );
        packet.writeString( attributes.getGroup() );
      }
    }
    if( ( flags & SftpFileAttributes.PERMISSIONS ) != 0 ) {
      packet.writeInt( attributes.getPermissions() );
    }
    if( version < 4 ) {
      if( ( flags & ( SftpFileAttributes.ACCESS_TIME | SftpFileAttributes.MODIFIED_TIME ) ) != 0 ) {
        // Version 3 carries both times as 32-bit seconds, access first, whenever either flag is
        // set.
        packet.writeInt( (int) attributes.getAccessTime() );
        packet.writeInt( (int) attributes.getModifiedTime() );
      }
    } else {
      // From version 4 each time is a 64-bit value, in the order access, creation, modified, and
      // only those whose flags are set.
      long[] times = { attributes.getAccessTime(), attributes.getCreationTime(),
          attributes.getModifiedTime() };
      int[] timeFlags = { SftpFileAttributes.ACCESS_TIME, SftpFileAttributes.CREATION_TIME,
          SftpFileAttributes.MODIFIED_TIME };
      for( int i = 0; i < times.length; i++ ) {
        if( ( flags & timeFlags[i] ) != 0 ) {
          packet.writeLong( times[i] );
        }
      }
      if( ( flags & SftpFileAttributes.BITS ) != 0 ) {
        packet.writeInt( attributes.getAttribBits() );
        if( version >= 6 ) {
          // The valid-bits mask exists only from version 6.
          packet.writeInt( attributes.getAttribBitsValid() );
        }
      }
    }
    if( ( flags & SftpFileAttributes.EXTENDED ) != 0 ) {
      packet.writeInt( attributes.getExtensions().size() );
      for( Map.Entry<String, String> extension : attributes.getExtensions().entrySet() ) {
        packet.writeString( extension.getKey() );
        packet.writeString( extension.getValue() );
      }
    }
  }

  private SftpFileAttributes readAttributes( ByteStream request ) {
    SftpFileAttributes attributes = new SftpFileAttributes();
    int flags = request.readInt();
    // Fields are read in wire order, since each one follows the last with no framing.
    if( version < 4 ) {
      if( ( flags & SftpFileAttributes.SIZE ) != 0 ) {
        attributes.setSize( request.readLong() );
      }
      if( ( flags & UIDGID ) != 0 ) {
        attributes.setOwner( Integer.toString( request.readInt() ) );
        attributes.setGroup( Integer.toString( request.readInt() ) );
        // Version 3's uid and gid become the internal OWNER_GROUP flag, holding the ids as decimal
        // strings.
        flags |= SftpFileAttributes.OWNER_GROUP;
      }
      if( ( flags & SftpFileAttributes.PERMISSIONS ) != 0 ) {
        attributes.setPermissions( request.readInt() );
      }
      if( ( flags & ACMODTIME ) != 0 ) {
        attributes.setAccessTime( request.readInt() & 0xFFFFFFFFL );
        attributes.setModifiedTime( request.readInt() & 0xFFFFFFFFL );
        flags |= SftpFileAttributes.MODIFIED_TIME;
      }
      // UIDGID is cleared so it cannot be mistaken for a different flag with the same bit.
      flags &= ~UIDGID;
    } else {
      // The file type byte is read only to move past it.
      request.readByte();
      if( ( flags & SftpFileAttributes.SIZE ) != 0 ) {
        attributes.setSize( request.readLong() );
      }
      // Allocation size, ACL, text hint, MIME type, link count and untranslated name are read only
      // to stay in step with the packet, then dropped.
      if( ( flags & ALLOCATION_SIZE ) != 0 ) {
        request.readLong();
      }
      if( ( flags & SftpFileAttributes.OWNER_GROUP ) != 0 ) {
        attributes.setOwner( request.readString() );
        attributes.setGroup( request.readString() );
      }
      if( ( flags & SftpFileAttributes.PERMISSIONS ) != 0 ) {
        attributes.setPermissions( request.readInt() );
      }
      int[] timeFlags = { SftpFileAttributes.ACCESS_TIME, SftpFileAttributes.CREATION_TIME,
          SftpFileAttributes.MODIFIED_TIME, CHANGE_TIME };
      long[] times = new long[timeFlags.length];
      for( int i = 0; i < times.length; i++ ) {
        if( ( flags & timeFlags[i] ) != 0 ) {
          times[i] = request.readLong();
          // Subsecond parts follow each time when flagged and are dropped; the change time is read
          // but not kept.
          if( ( flags & SUBSECOND_TIMES ) != 0 ) {
            request.readInt();
          }
        }
      }
      attributes.setAccessTime( times[0] );
      attributes.setCreationTime( times[1] );
      attributes.setModifiedTime( times[2] );
      if( ( flags & ACL ) != 0 ) {
        request.readString();
      }
      if( ( flags & SftpFileAttributes.BITS ) != 0 ) {
        attributes.setAttribBits( request.readInt() );
        // Version 5 has no valid mask, so -1 treats every bit as valid.
        attributes.setAttribBitsValid( version >= 6 ? request.readInt() : -1 );
      }
      if( ( flags & TEXT_HINT ) != 0 ) {
        request.readByte();
      }
      if( ( flags & MIME_TYPE ) != 0 ) {
        request.readString();
      }
      if( ( flags & LINK_COUNT ) != 0 ) {
        request.readInt();
      }
      if( ( flags & UNTRANSLATED_NAME ) != 0 ) {
        request.readString();
      }
    }
    if( ( flags & SftpFileAttributes.EXTENDED ) != 0 ) {
      for( int count = request.readInt(); count > 0; count-- ) {
        attributes.getExtensions().put( request.readString(), request.readString() );
      }
    }
    // Only the flags this class keeps remain, so a later writeAttributes or applyAttributes never
    // acts on skipped fields.
    attributes.setFlags( flags & ( SftpFileAttributes.SIZE | SftpFileAttributes.PERMISSIONS
        | SftpFileAttributes.ACCESS_TIME | SftpFileAttributes.CREATION_TIME
        | SftpFileAttributes.MODIFIED_TIME | SftpFileAttributes.OWNER_GROUP
        | SftpFileAttributes.BITS | SftpFileAttributes.EXTENDED ) );
    return attributes;
  }

  private void writeName( ByteStream packet, String name, SftpFileAttributes attributes ) {
    packet.writeString( name, getCharset() );
    if( version < 4 ) {
      // Only version 3 carries the "ls -l" style long name between the name and the attributes.
      packet.writeString( longNameOf( name, attributes ), getCharset() );
    }
    writeAttributes( packet, attributes );
  }

  /**
   * Returns the "ls -l" line of an entry, as version 3 sends it.
   */
  private String longNameOf( String name, SftpFileAttributes attributes ) {
    int mode = attributes.getPermissions();
    // The first letter is "d" for a directory, "l" for a symlink and "-" for anything else.
    String permissions = ( ( mode & 0170000 ) == 0040000 ? "d"
        : ( mode & 0170000 ) == 0120000 ? "l" : "-" ) + permissionsOf( mode );
    // The date is in the system time zone, with either a Unix style or a month/day/year pattern
    // chosen by the server.
    String date = DateTimeFormatter.ofPattern(
        server.isUnixStyleDateFormat() ? "MMM dd HH:mm" : "MM/dd/yyyy HH:mm", Locale.ENGLISH )
        .withZone( ZoneId.systemDefault() )
        .format( Instant.ofEpochSecond( attributes.getModifiedTime() ) );
    // The link count is always written as 1; owner and group are left-aligned in eight columns and
    // the size right-aligned in eight.
    return String.format( "%s 1 %-8s %-8s %8d %s %s", permissions, attributes.getOwner(),
        attributes.getGroup(), attributes.getSize(), date, name );
  }

  /**
   * Returns the nine "rwx" letters of a mode.
   */
  private static String permissionsOf( int mode ) {
    StringBuilder permissions = new StringBuilder();
    // Walks bits 8 down to 0; (8 - bit) % 3 picks r, w or x. Example: 0755 gives "rwxr-xr-x".
    for( int bit = 8; bit >= 0; bit-- ) {
      permissions.append( ( mode & ( 1 << bit ) ) != 0 ? "rwx".charAt( ( 8 - bit ) % 3 ) : '-' );
    }
    return permissions.toString();
  }
}
