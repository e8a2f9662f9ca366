package ElviLio;

/**
 * Receives the events of an {@link SftpServer}. Every method does nothing by
 * default, so a listener writes only what it uses. In the file events, {@code user}
 * is the user name and {@code before} is true before the operation and false after
 * it; a non-zero {@code error[0]} set before an operation (or in an event that
 * fires once) refuses it with that SFTP status code.
 */
public interface SftpServerListener {

  /** A client connects; setting {@code accept[0]} false drops it. */
  default void onConnectionRequest( String session, int port, boolean[] accept ) {
  }

  default void onConnected( String session, int port, String info ) {
  }

  /**
   * A user logs in: set {@code accept[0]} to let the user in, and {@code homeDirectory[0]}
   * to the user's home directory ("/" when empty).
   */
  default void onUserAuthRequest( String session, String requestId, String userName,
                 String authMethod, String password, boolean[] accept,
                 boolean[] partialSuccess, String[] authMethods, String[] homeDirectory,
                 String info ) {
  }

  default void onInfo( String session, String message ) {
  }

  /**
   * logLevel is 1 for Info, 2 for Verbose and higher for Debug, as logEntryType says; an entry
   * above the connection's LogLevel arrives only when LogDebug is on.
   */
  default void onLog( String session, int logLevel, String logEntry, String logEntryType ) {
  }

  /**
   * Fires with connectionType "SSH" when a connection starts ("Connected") and when it ends
   * ("Disconnected"). statusCode[0] is 0, trackingId[0] is the session id and details[0] is the
   * client's address.
   */
  default void onConnectionStatus( String session, int connectionId, String connectionType,
                 int[] statusCode, String[] description, String[] trackingId,
                 String[] details ) {
  }

  /**
   * channelId is the server's own channel number. This fires when the client closes a channel, and
   * for each channel still open when the connection ends.
   */
  default void onChannelClosed( String session, int channelId, String channelType ) {
  }

  /** REALPATH: {@code realPath[0]} is the resolved path, which the listener may change. */
  default void onResolvePath( String session, String user, String path, int control,
                 String[] realPath, int[] error ) {
  }

  /** OPENDIR (before) and the end of its listing (after). */
  default void onDirList( String session, String user, String path, boolean before, int[] error ) {
  }

  /** CLOSE of the handle of the path. */
  default void onFileClose( String session, String user, String path, String handle, int[] error ) {
  }

  /** STAT, LSTAT and FSTAT: the attributes to send, which the listener may change. */
  default void onGetAttributes( String session, String user, String path, int flags,
                 int[] attributeFlags, long[] size, String[] owner, String[] group,
                 int[] permissions, long[] creationTime, long[] accessTime, long[] modifiedTime,
                 int[] attribBits, int[] attribBitsValid, String[] extensions, int[] error ) {
  }

  /** SETSTAT and FSETSTAT. */
  default void onSetAttributes( String session, String user, String path, int attributeFlags,
                 long size, String owner, String group, int permissions, long creationTime,
                 long accessTime, long modifiedTime, int attribBits, int attribBitsValid,
                 String extensions, boolean before, int[] error ) {
  }

  /** RMDIR. */
  default void onDirRemove( String session, String user, String path, boolean before,
                 int[] error ) {
  }

  /** MKDIR. */
  default void onDirCreate( String session, String user, String path, int attributeFlags,
                 long size, String owner, String group, int permissions, long creationTime,
                 long accessTime, long modifiedTime, int attribBits, int attribBitsValid,
                 String extensions, boolean before, int[] error ) {
  }

  /**
   * OPEN: {@code access} is the pflags (versions 3 and 4) or the desired access, {@code flags}
   * the open flags (from version 5); after the open, {@code handle[0]} is the new handle.
   */
  default void onFileOpen( String session, String user, String path, int access, int flags,
                 int attributeFlags, long size, String owner, String group, int permissions,
                 long creationTime, long accessTime, long modifiedTime, int attribBits,
                 int attribBitsValid, String extensions, String[] handle, boolean before,
                 int[] error ) {
  }

  /** READ. */
  default void onFileRead( String session, String user, String handle, long offset, int length,
                 int[] error ) {
  }

  /** WRITE. */
  default void onFileWrite( String session, String user, String handle, long offset,
                 boolean before, int[] error ) {
  }

  /** RENAME. */
  default void onFileRename( String session, String user, String path, String newPath, int flags,
                 boolean before, int[] error ) {
  }

  /** REMOVE. */
  default void onFileRemove( String session, String user, String path, boolean before,
                 int[] error ) {
  }
}
