/*
 * Runs an SFTP service on top of SshServer and forwards its events to an optional
 * SftpServerListener. Server-wide settings such as protocol version and root directory live in
 * fields here. createConnection copies them, together with inherited SSH settings, into each new
 * SftpServerConnection. config handles named properties: some read or write server fields, and
 * others are applied to the connection found by the request's session id. The SSH hooks accept the
 * ssh-userauth service, session channels and the sftp subsystem, and reject everything else. The
 * notify methods pass one-element arrays to the listener, so it can return values and an error
 * code.
 */
package ElviLio;

import java.net.Socket;

/**
 * SFTP server that creates a {@link SftpServerConnection} for every accepted
 * socket and forwards server events to a {@link SftpServerListener}.
 */
public class SftpServer extends SshServer {

  /**
   * Protocol version given to each new connection; the setter keeps it within 1 to 6.
   */
  private int protocolVersion = 3;
  /**
   * An empty value means no root directory is set; only a non-empty value is checked for validity
   * when listening starts.
   */
  private String rootDirectory = "";
  private String serverEol = "\r\n";
  /**
   * resetDefaults does not touch this flag, so reset keeps any value set through the
   * UnixStyleDateFormat property.
   */
  private boolean unixStyleDateFormat = false;

  /**
   * Stays null when the event listener does not implement SftpServerListener; every forwarding
   * method checks for null, so events are then dropped.
   */
  private SftpServerListener listener;


  /**
   * Creates a new server instance with default settings.
   */
  public SftpServer( Object eventListener, Object logger ) {
    super( eventListener, logger );
    if( eventListener instanceof SftpServerListener ) {
      listener = ( (SftpServerListener) eventListener);
    }
    // Runs after the superclass constructor, so these defaults override whatever the base class
    // set for the same options.
    resetDefaults();
  }


  private void resetDefaults() {
    protocolVersion = 3;
    rootDirectory = "";
    serverEol = "\r\n";
    // Both sizes are 262144 bytes, which is 256 KiB.
    setOutgoingPacketSize( 262144 );
    setMaxListingBufferSize( 262144 );
    setAutoAccept( true );
  }

  /**
   * Set the enabled state of the server.
   * <p>
   * When enabling, a non-empty root directory must be a valid path.
   * </p>
   * @param value A boolean that indicates if the server is listening.
   */
  @Override
  public void setListening( boolean value ) throws ValueException {
    // Returns early when the state would not change, so the root directory is checked only when
    // the server actually starts listening.
    if( value == isListening() ) {
      return;
    }
    // The check applies only when enabling; disabling never fails here.
    if( value && rootDirectory != null && rootDirectory.length() > 0 ) {
      if( !SftpFiles.isValidPath( rootDirectory ) ) {
        throw new ValueException(2001,
            "The path specified by RootDirectory is not valid: (" + rootDirectory + ")." );
      }
    }
    super.setListening( value );
  }

  @Override
  public void setEventListener( Object obj ) {
    // Passing an object that is not an SftpServerListener leaves the previous listener in place
    // rather than clearing it.
    if( obj instanceof SftpServerListener ) {
      listener = (SftpServerListener) obj;
    }
  }


  /**
   * Get the connection object for a connected user.
   *
   * @param session The session associated with the user.
   */
  public SftpServerConnection getUser( String session ) {
    // Casts whatever getConnection returns, so the caller receives the SftpServerConnection
    // created by createConnection for that session.
    return (SftpServerConnection) getConnection( session );
  }

  /**
   * Get the protocol version.
   *
   * @return Protocol version in use.
   */
  public int getProtocolVersion() {
    return protocolVersion;
  }

  /**
   * Set the protocol version, limited to the range 1 to 6.
   *
   * @param value the new protocol version.
   */
  public void setProtocolVersion( int value ) {
    // Clamps out-of-range input rather than rejecting it: 0 or -5 becomes 1, and 9 becomes 6.
    if( value <= 0 ) {
      value = 1;
    } else if( value > 6 ) {
      value = 6;
    }
    this.protocolVersion = value;
  }

  /**
   * Get the current server EOL.
   *
   * @return Server EOL used.
   */
  public String getServerEol() {
    return serverEol;
  }

  /**
   * Set the server EOL.
   *
   * @param value the new server EOL.
   */
  public void setServerEol( String value ) {
    this.serverEol = value;
  }

  /**
   * Get the root directory.
   *
   * @return the root directory, empty if none is set.
   */
  public String getRootDirectory() {
    return rootDirectory;
  }

  /**
   * Set the root directory.
   *
   * @param value the new root directory; null is stored as empty.
   */
  public void setRootDirectory( String value ) {
    // Storing null as empty keeps getRootDirectory from ever returning null and keeps
    // setListening's length check working.
    if( value == null ) {
      value = "";
    }
    this.rootDirectory = value;
  }

  /**
   * Get the unix style date format.
   *
   * @return whether the Unix style date format is enabled.
   */
  public boolean isUnixStyleDateFormat() {
    return unixStyleDateFormat;
  }

  @Override
  public void reset() {
    super.reset();
    resetDefaults();
  }

  @Override
  protected String config( PropertyRequest req ) {
    // Each recognised property returns its value on a get, and on a set applies the value and
    // falls through to return an empty string. Unrecognised names go to the superclass.
    if( req.isProperty( "ProtocolVersion" ) ) {
      if( req.isGet() ) {
        return "" + getProtocolVersion();
      } else {
        setProtocolVersion( req.getIntValue() );
      }
    } else if( req.isProperty( "ServerEOL" ) ) {
      if( req.isGet() ) {
        return "" + getServerEol();
      } else {
        setServerEol( req.getValue() );
      }
    } else if( req.isProperty( "LongName" ) ) {
      // Per-session properties are resolved through the request's session id. With no matching
      // connection, neither a get nor a set does anything, and an empty string is returned.
      SftpServerConnection user = getUser( req.getSessionId() );
      if( user != null ) {
        if( req.isGet() ) {
          return user.getLongName();
        } else {
          user.setLongName( req.getValue() );
        }
      }
    } else if( req.isProperty( "DirListBufferSize" ) ) {
      SftpServerConnection user = getUser( req.getSessionId() );
      if( user != null ) {
        if( req.isGet() ) {
          return "" + user.getDirListBufferSize();
        } else {
          user.setDirListBufferSize( req.getIntValue() );
        }
      }
    } else if( req.isProperty( "SFTPErrorMessage" )
        || req.isProperty( "StatusDescription" ) ) {
      SftpServerConnection user = getUser( req.getSessionId() );
      if( user != null ) {
        if( req.isGet() ) {
          return user.getErrorMessage();
        } else {
          user.setErrorMessage( req.getValue() );
        }
      }
    } else if( req.isProperty( "RestrictUserToHomeDir" ) ) {
      SftpServerConnection user = getUser( req.getSessionId() );
      if( user != null ) {
        if( req.isGet() ) {
          return "" + user.isRestrictedToHomeDir();
        } else {
          user.setRestrictedToHomeDir( req.getBooleanValue() );
        }
      }
    } else if( req.isProperty( "RootDirectory" )
        || req.isProperty( "UserRootDirectory" ) ) {
      SftpServerConnection user = getUser( req.getSessionId() );
      if( user != null ) {
        if( req.isGet() ) {
          return user.getRootDirectory();
        } else {
          user.setRootDirectory( req.getValue() );
        }
      }
    } else if( req.isProperty( "ResolveOwnerAndGroup" ) ) {
      SftpServerConnection user = getUser( req.getSessionId() );
      if( user != null ) {
        if( req.isGet() ) {
          return "" + user.isResolveOwnerAndGroup();
        } else {
          user.setResolveOwnerAndGroup( req.getBooleanValue() );
        }
      }
    } else if( req.isProperty( "UnixStyleDateFormat" ) ) {
      // Server-level flag, read and written without looking up a session.
      if( req.isGet() ) {
        return "" + unixStyleDateFormat;
      } else {
        unixStyleDateFormat = req.getBooleanValue();
      }
    } else{
      return super.config( req );
    }
    return "";
  }

  @Override
  protected ServerConnection createConnection( Socket socket, String session ) {
    // Server settings are copied into the connection here. Scalar values such as protocol version
    // and timeouts therefore reach only connections created after a change.
    SftpServerConnection user = new SftpServerConnection( this, socket, session );
    user.setCompressionAlgorithms( getCompressionAlgorithms() );
    user.setEncryptionAlgorithms( getEncryptionAlgorithms());
    user.setMacAlgorithms( getMacAlgorithms());
    user.setKeyExchangeAlgorithms( getKeyExchangeAlgorithms() );
    user.setAuthMethods( getAuthMethods() );
    user.setCertificate( getCertificate() );
    String[] sshPublicKeyAlgorithms = getSshPublicKeyAlgorithms();
    // Fails before the remaining settings are applied and before the connection is returned, so no
    // connection is produced for this socket.
    if( sshPublicKeyAlgorithms.length == 0 ) {
      throw new ValueException( 1005,
          "The specified certificate does not support any configured SSHPublicKeyAlgorithms." );
    }
    user.setSshPublicKeyAlgorithms( sshPublicKeyAlgorithms );
    user.setTimeout( getTimeout() );
    user.setKeepAliveInterval( getKeepAliveInterval() );
    user.setTransferBufferSize( getTransferBufferSize() );
    user.setProtocolVersion( getProtocolVersion() );
    user.setRootDirectory( getRootDirectory() );
    // Debug logging is passed as a configuration string, for example "LogDebug=true".
    user.applyConfig( "LogDebug=" + isLogDebug() );
    user.setLogLevel( getLogLevel() );
    user.setDirListBufferSize( getDirListBufferSize() );
    user.setProxySettings( getProxySettings() );
    user.setReadBufferSize( getReadBufferSize() );
    user.setMaxAuthAttempts( getMaxAuthAttempts() );
    user.setKeepAliveCount( getKeepAliveCount() );
    user.setOutgoingPacketSize( getOutgoingPacketSize() );
    user.setWindowSize( getWindowSize() );
    user.setFilePermissions( getFilePermissions() );
    user.setEncoding( getEncoding() );
    user.setIdleTimeout( getIdleTimeout() );
    return user;
  }


  // ///////////////// Event handlers


  @Override
  protected void onConnectionRequest( String session, int port, boolean[] accept ) {
    if( listener != null ) {
      listener.onConnectionRequest( session, port, accept );
    }
  }

  @Override
  protected void onConnected( String session, int port, String info ) {
    if( listener != null ) {
      listener.onConnected( session, port, info );
    }
  }

  @Override
  public void onAuthenticated( String session, String requestId ) {
    // The base handling runs before the pending request identified by requestId is completed.
    super.onAuthenticated( session, requestId );
    completeRequest( requestId );
  }

  @Override
  public void onUserAuthRequest( String session, String requestId, String userName,
                 String authMethod, String challenge, boolean[] accept,
                 boolean[] partialSuccess, String[] authMethodResult, String info ) {
    // homeDirectory is a one-element out-parameter that the listener may fill; it starts as an
    // empty string.
    SftpServerConnection user = (SftpServerConnection) getConnections().get( session );
    String[] homeDirectory = new String[] { "" };
    notifyUserAuthRequest( session, requestId, userName, authMethod, challenge, accept,
        partialSuccess, authMethodResult, homeDirectory, info );
    // The home directory and request id are stored only for an accepted request, so a rejected
    // attempt leaves the connection's earlier auth state untouched.
    if( accept[0] ) {
      user.setAuthInfo( homeDirectory[0] );
      user.setAuthRequestId( requestId );
    }
  }


  public void notifyUserAuthRequest( String session, String requestId, String userName,
                 String authMethod, String challenge, boolean[] accept,
                 boolean[] partialSuccess, String[] authMethodResult, String[] homeDirectory,
                 String info ) {

    if( listener != null ) {
      listener.onUserAuthRequest( session, requestId, userName,
          authMethod, challenge,
          accept, partialSuccess, authMethodResult, homeDirectory, info );
    }
  }

  @Override
  public void onChannelOpenRequest( String session, String channelId, String channelType,
                 byte data[], boolean[] accept ) {

    logInfo( session,
        "Received open channel request for " + channelType + " service." );
    // Only "session" channels are accepted, compared case-insensitively; every other channel type
    // is refused.
    if( channelType.equalsIgnoreCase( "session" ) ) {
      accept[0] = true;
    } else {
      accept[0] = false;
    }
  }

  @Override
  public void onChannelData( String session, String channelId, byte[] data ) {
    super.onChannelData( session, channelId, data );
  }

  @Override
  public void onChannelRequest( String session, String channelId, String request,
                 byte[] reply, boolean[] accept ) {

    if( request.equalsIgnoreCase( "subsystem" ) ) {
      // The first four fields are read only to advance the stream; the fifth field holds the
      // subsystem name.
      ByteStream ms = new ByteStream( reply );
      ms.readByte();
      ms.readInt();
      ms.readString();
      ms.readBoolean();
      String subsystem = ms.readString();
      SftpServerConnection user = getUser( session );
      logInfo( session, "Received channel request for subsystem "
          + subsystem + "." );
      if( subsystem.equalsIgnoreCase( "sftp" ) ) {
        // Only the first sftp channel id is recorded. A later sftp request is still accepted, but
        // the stored id is not replaced.
        if( user.getSftpChannelId().length() == 0 ) {
          user.setSftpChannelId( channelId );
        }
        accept[0] = true;
        return;
      }
    }
    // Reached both for non-subsystem requests and for subsystems other than sftp; all of these are
    // refused.
    logInfo( session, "Received channel request for " + request + " ." );
    accept[0] = false;
  }

  @Override
  public void onChannelResponse( String session, String channelId, String request, byte[] reply ) {
    super.onChannelResponse( session, channelId, request, reply );
  }

  @Override
  public void onServiceRequest( String session, String serviceName, boolean[] accept ) {
    logInfo( session, "Received request for service " + serviceName + "." );
    // Only the ssh-userauth service is accepted, compared case-insensitively.
    if( serviceName.equalsIgnoreCase( "ssh-userauth" ) ) {
      accept[0] = true;
    } else {
      accept[0] = false;
    }
  }

  /**
   * Logs the given message at info level.
   *
   * @param session The session associated with the message.
   * @param message the message.
   */
  public void logInfo( String session, String message ) {
    // Each info message goes to both onInfo and onLog, the latter with level 1 and entry type
    // "Info".
    onInfo( session, message );
    onLog( session, 1, message, "Info" );
  }

  @Override
  public void onInfo( String session, String message ) {
    if( listener != null ) {
      listener.onInfo( session, message );
    }
  }


  @Override
  public void onLog( String session, int logLevel, String logEntry,
                 String logEntryType ) {
    if( listener != null ) {
      listener.onLog( session, logLevel, logEntry, logEntryType );
    }
  }


  @Override
  public void onError( String session, ServerError error ) {
    super.onError( session, error );
    // The server is stopped after every error reported to this hook, once the base class has
    // handled it.
    stop( false, false );
  }


  @Override
  public void onConnectionStatus( String session, int connectionId, String connectionType,
                 int[] statusCode, String[] description, String[] trackingId,
                 String[] details ) {

    // The base class sees the status first, so any changes it makes to the shared arrays are
    // visible to the listener.
    super.onConnectionStatus( session, connectionId,
        connectionType,
        statusCode, description,
        trackingId, details );

    if( listener != null ) {
      listener.onConnectionStatus( session, connectionId,
          connectionType,
          statusCode, description,
          trackingId, details );
    }
  }

  @Override
  protected void onChannelClosed( String session, int channelId, String channelType ) {
    super.onChannelClosed( session, channelId, channelType );
    if( listener != null ) {
      listener.onChannelClosed( session, channelId, channelType );
    }
  }

  /**
   * realPath and error are out-parameters filled only by the listener; without a listener they
   * keep the caller's values.
   */
  public void notifyResolvePath( String session, String user, String path,
                                int control, String[] realPath, int[] error ) {
    if( listener != null ) {
      listener.onResolvePath( session, user, path, control, realPath, error );
    }
  }

  public void notifyDirList( String session, String user, String path,
                             boolean before, int[] error ) {
    if( listener != null ) {
      listener.onDirList( session, user, path, before, error );
    }
  }

  public void notifyFileClose( String session, String user, String path,
                             String handle, int[] error ) {
    if( listener != null ) {
      listener.onFileClose( session, user, path, handle, error );
    }
  }

  /**
   * Passes the attributes to the listener and, if it reports no error,
   * copies the values it returned back into the attributes.
   */
  public void notifyGetAttributes( String session, String user, String path,
                              int flags, SftpFileAttributes info, int[] error ) {
    if( listener != null ) {
      // Each attribute is wrapped in a one-element array holding its current value, so the
      // listener sees the existing attributes and can overwrite them in place.
      int[] sftpFileAttrFlags = new int[] { info.getFlags() };
      long[] size = new long[] { info.getSize() };
      String[] owner = new String[] { info.getOwner() };
      String[] group = new String[] { info.getGroup() };
      int[] sftpFilePermissions = new int[] { info.getPermissions() };
      long[] creationTime = new long[] { info.getCreationTime() };
      long[] accessTime = new long[] { info.getAccessTime() };
      long[] modifiedTime = new long[] { info.getModifiedTime() };
      int[] attribBits = new int[] { info.getAttribBits() };
      int[] attribBitsValid = new int[] { info.getAttribBitsValid() };
      String[] fileAttributeExtensions = new String[] { SftpFiles.getExtensions( info ) };
      listener.onGetAttributes( session, user, path,
          flags,
          sftpFileAttrFlags,
          size,
          owner,
          group,
          sftpFilePermissions,
          creationTime,
          accessTime,
          modifiedTime,
          attribBits,
          attribBitsValid,
          fileAttributeExtensions,
          error );
      // The listener's values are copied back only when it leaves error[0] at 0; on any other
      // code, or with no listener, info keeps its original attributes.
      if( error[0] == 0 ) {
        info.setFlags( sftpFileAttrFlags[0] );
        info.setSize( size[0] );
        info.setOwner( owner[0] );
        info.setGroup( group[0] );
        info.setPermissions( sftpFilePermissions[0] );
        info.setCreationTime( creationTime[0] );
        info.setAccessTime( accessTime[0] );
        info.setModifiedTime( modifiedTime[0] );
        info.setAttribBits( attribBits[0] );
        info.setAttribBitsValid( attribBitsValid[0] );
        SftpFiles.setExtensions( info, fileAttributeExtensions[0] );
      }
    }

  }

  public void notifySetAttributes( String session, String user,
                                  String path, SftpFileAttributes info, boolean before,
                                  int[] error ) {
    if( listener != null ) {
      // Attributes are passed by value here, so the listener can report an error but cannot change
      // info.
      listener.onSetAttributes( session, user,
          path,
          info.getFlags(),
          info.getSize(),
          info.getOwner(),
          info.getGroup(),
          info.getPermissions(),
          info.getCreationTime(),
          info.getAccessTime(),
          info.getModifiedTime(),
          info.getAttribBits(),
          info.getAttribBitsValid(),
          SftpFiles.getExtensions( info ),
          before,
          error );
    }
  }

  public void notifyDirRemove( String session, String user, String path,
                              boolean before, int[] error ) {
    if( listener != null ) {
      listener.onDirRemove( session, user,
          path,
          before,
          error );
    }
  }

  public void notifyDirCreate( String session, String user, String path,
                               SftpFileAttributes info, boolean before, int[] error ) {
    if( listener != null ) {
      listener.onDirCreate( session, user,
          path,
          info.getFlags(),
          info.getSize(),
          info.getOwner(),
          info.getGroup(),
          info.getPermissions(),
          info.getCreationTime(),
          info.getAccessTime(),
          info.getModifiedTime(),
          info.getAttribBits(),
          info.getAttribBitsValid(),
          SftpFiles.getExtensions( info ),
          before,
          error );
    }
  }

  public void notifyFileOpen( String session, String user,
                                 String path, int access, int flags, SftpFileAttributes info,
                                 String[] handle, boolean before, int[] error ) {
    if( listener != null ) {
      // The handle array lets the listener supply a file handle back to the caller, alongside the
      // error code.
      listener.onFileOpen( session, user,
          path,
          access,
          flags,
          info.getFlags(),
          info.getSize(),
          info.getOwner(),
          info.getGroup(),
          info.getPermissions(),
          info.getCreationTime(),
          info.getAccessTime(),
          info.getModifiedTime(),
          info.getAttribBits(),
          info.getAttribBitsValid(),
          SftpFiles.getExtensions( info ),
          handle,
          before,
          error );
    }
  }

  public void notifyFileRead( String session, String user, String handle,
                               long offset, int length, int[] error ) {
    if( listener != null ) {
      listener.onFileRead( session, user,
          handle,
          offset,
          length,
          error );
    }
  }

  public void notifyFileWrite( String session, String user,
                                   String handle, long offset, boolean before, int[] error ) {
    if( listener != null ) {
      listener.onFileWrite( session, user,
          handle,
          offset,
          before,
          error );
    }
  }

  public void notifyFileRename( String session, String user,
                              String path, String newPath, int flags, boolean before,
                              int[] error ) {
    if( listener != null ) {
      listener.onFileRename( session, user,
          path,
          newPath,
          flags,
          before,
          error );
    }
  }

  public void notifyFileRemove( String session, String user,
                               String path, boolean before, int[] error ) {
    if( listener != null ) {
      listener.onFileRemove( session, user,
          path,
          before,
          error );
    }
  }
}
