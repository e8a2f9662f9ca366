/*
 * Runs one SSH server session over an accepted socket, from the version exchange through key
 * exchange, password login and channel traffic, and reports its steps to the server's callbacks.
 * serve drives a single read loop: readPacket decrypts and checks each packet, receive dispatches
 * it by message number, and every reply goes out through the synchronized send. The key exchange
 * state (both KEXINIT payloads, the shared secret, the exchange hash and the session identifier)
 * feeds deriveKey, which builds the ciphers and MACs that readPacket and send then use. Login
 * finishes only when completeAuthRequest is called with the id set by setAuthRequestId, and that
 * call also sets the socket timeout used for keep-alives and idleness. Data sent to the client
 * waits in a per-channel queue that flush releases as the client's window allows.
 */
package ElviLio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SSH transport, user authentication and channels of one accepted socket:
 * curve25519-sha256 key exchange, an ssh-ed25519 host key, aes128-ctr and
 * aes256-ctr, hmac-sha2-256 and password authentication, over the JDK's crypto.
 */
public class SshServerConnection extends ServerConnection {

  /**
   * Sent with CR LF as the first thing on the socket and also written, without the line end, into
   * the exchange hash, so both uses read this one constant.
   */
  private static final String SERVER_VERSION = "SSH-2.0-ElviLio_1.0";
  /**
   * The names that supported filters each configured list against; a configured name that is not
   * in these arrays is never offered.
   */
  private static final String[] KEY_EXCHANGES = { "curve25519-sha256", "curve25519-sha256@libssh.org" };
  private static final String[] CIPHERS = { "aes128-ctr", "aes256-ctr" };
  private static final String[] MACS = { "hmac-sha2-256" };
  private static final String[] COMPRESSIONS = { "none" };
  private static final String[] AUTH_METHODS = { "password" };
  /** The X.509 prefix of a raw 32-byte X25519 key. */
  private static final byte[] X25519_KEY_PREFIX =
      { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00 };
  /**
   * Advertised as this server's largest channel packet; readPacket lets a packet length run up to
   * 1024 bytes past it.
   */
  private static final int MAX_INCOMING_PACKET = 32768;
  /** At most 255 characters, the line end included (RFC 4253, 4.2). */
  private static final int MAX_VERSION_LINE = 255;
  /**
   * Caps the lines skipped before the version line, so a peer that never sends one ends the read.
   */
  private static final int MAX_LINES_BEFORE_VERSION = 1024;

  /**
   * SSH message numbers, matched against the first byte of each payload.
   */
  private static final int DISCONNECT = 1;
  private static final int IGNORE = 2;
  private static final int UNIMPLEMENTED = 3;
  private static final int DEBUG = 4;
  private static final int SERVICE_REQUEST = 5;
  private static final int SERVICE_ACCEPT = 6;
  private static final int KEXINIT = 20;
  private static final int NEWKEYS = 21;
  private static final int KEX_ECDH_INIT = 30;
  private static final int KEX_ECDH_REPLY = 31;
  private static final int USERAUTH_REQUEST = 50;
  private static final int USERAUTH_FAILURE = 51;
  private static final int USERAUTH_SUCCESS = 52;
  private static final int GLOBAL_REQUEST = 80;
  private static final int REQUEST_SUCCESS = 81;
  private static final int REQUEST_FAILURE = 82;
  private static final int CHANNEL_OPEN = 90;
  private static final int CHANNEL_OPEN_CONFIRMATION = 91;
  private static final int CHANNEL_OPEN_FAILURE = 92;
  private static final int CHANNEL_WINDOW_ADJUST = 93;
  private static final int CHANNEL_DATA = 94;
  private static final int CHANNEL_EOF = 96;
  private static final int CHANNEL_CLOSE = 97;
  private static final int CHANNEL_REQUEST = 98;
  private static final int CHANNEL_SUCCESS = 99;
  private static final int CHANNEL_FAILURE = 100;

  /**
   * Comma-separated name-lists from the server, filtered by supported when a KEXINIT is built; an
   * empty setting offers nothing in its slot, and receiveKexInit then finds no common algorithm
   * there.
   */
  private String compressionAlgorithms = "none";
  private String encryptionAlgorithms = "";
  private String macAlgorithms = "";
  private String keyExchangeAlgorithms = "";
  private String authMethods = "";
  private String[] sshPublicKeyAlgorithms = {};
  /**
   * Used by exchangeKeys to sign as ssh-ed25519, so it must be an Ed25519 pair and be set before
   * the client's KEX_ECDH_INIT arrives.
   */
  private KeyPair certificate;
  private int timeout;
  private int idleTimeout;
  private int keepAliveInterval;
  private int keepAliveCount;
  private int logLevel = 1;
  private boolean logDebug;
  private String proxySettings = "";
  private int maxAuthAttempts = 6;
  private int outgoingPacketSize = 32768;
  private int windowSize = 2097152;
  private int readBufferSize = 65536;
  private Charset charset = StandardCharsets.UTF_8;

  private final SecureRandom random = new SecureRandom();
  private DataInputStream in;
  private OutputStream out;
  private String clientVersion;
  /**
   * Both KEXINIT payloads exactly as sent, type byte included, since both go into the exchange
   * hash.
   */
  private byte[] clientKexInit;
  private byte[] serverKexInit;
  /**
   * Indexed like the first eight KEXINIT lists: 0 key exchange, 1 host key, 2 and 3 ciphers
   * client-to-server and server-to-client, 4 and 5 MACs, 6 and 7 compression.
   */
  private String[] algorithms;
  private byte[] sharedSecret;
  private byte[] exchangeHash;
  /**
   * Set from the first exchange hash only and then kept; every key derivation ends with it.
   */
  private byte[] sessionIdentifier;
  private Cipher inCipher;
  private Cipher outCipher;
  private Mac inMac;
  private Mac outMac;
  /**
   * 8 until new keys are in use for that direction, then 16, the AES block size; padding and the
   * length check depend on them.
   */
  private int inBlockSize = 8;
  private int outBlockSize = 8;
  /**
   * One counter per direction that keeps running across key changes; each MAC covers its counter,
   * so each must rise by exactly one per packet, also before keys are set.
   */
  private int inSequence;
  private int outSequence;

  private String userName = "";
  /**
   * The one request id that completeAuthRequest accepts.
   */
  private String authRequestId = "";
  private boolean authenticated;
  private int authFailures;
  private int authRequestCount;
  private long lastReceived;
  private int unansweredKeepAlives;

  /**
   * Keyed by the id this server gave each channel, which the client names in its channel messages;
   * entries leave only on the client's CLOSE or when serve ends.
   */
  private final Map<Integer, Channel> channels = new HashMap<>();
  /**
   * Rises for refused opens too, so no local id is handed out twice on a connection.
   */
  private int channelCount;

  /** An open channel: the client's id, window and packet size, and the data that waits for window. */
  private static final class Channel {
    final int localId;
    final int remoteId;
    final String type;
    final int remoteMaxPacket;
    /**
     * Bytes the client still accepts; flush lowers it and WINDOW_ADJUST raises it.
     */
    long remoteWindow;
    /**
     * Bytes received since this server last adjusted the window.
     */
    int received;
    boolean closeSent;
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    Channel( int localId, int remoteId, String type, long remoteWindow, int remoteMaxPacket ) {
      this.localId = localId;
      this.remoteId = remoteId;
      this.type = type;
      this.remoteWindow = remoteWindow;
      this.remoteMaxPacket = remoteMaxPacket;
    }
  }

  public SshServerConnection( SshServer server, Socket socket, String sessionId ) {
    super( server, socket, sessionId );
  }

  public void setCompressionAlgorithms( String value ) { compressionAlgorithms = value; }

  public void setEncryptionAlgorithms( String value ) { encryptionAlgorithms = value; }

  public void setMacAlgorithms( String value ) { macAlgorithms = value; }

  public void setKeyExchangeAlgorithms( String value ) { keyExchangeAlgorithms = value; }

  public void setAuthMethods( String value ) { authMethods = value; }

  public void setCertificate( KeyPair value ) { certificate = value; }

  public void setSshPublicKeyAlgorithms( String[] value ) { sshPublicKeyAlgorithms = value; }

  /**
   * Sets the seconds that the client has to log in.
   */
  public void setTimeout( int value ) { timeout = value; }

  /**
   * Sets the seconds that a logged-in client may stay silent; 0: no limit.
   */
  public void setIdleTimeout( int value ) { idleTimeout = value; }

  /**
   * Sets the seconds of silence after which a logged-in client gets a keep-alive; 0: none.
   */
  public void setKeepAliveInterval( int value ) { keepAliveInterval = value; }

  /**
   * Sets how many keep-alives in a row may go unanswered before the connection ends; 0: no limit.
   */
  public void setKeepAliveCount( int value ) { keepAliveCount = value; }

  public void setLogLevel( int value ) { logLevel = value; }

  public void setProxySettings( String value ) { proxySettings = value; }

  public void setMaxAuthAttempts( int value ) { maxAuthAttempts = value; }

  public void setOutgoingPacketSize( int value ) { outgoingPacketSize = value; }

  public void setWindowSize( int value ) { windowSize = value; }

  public void setReadBufferSize( int value ) { readBufferSize = value; }

  /**
   * Charset.forName throws for an unknown or unsupported name, leaving the charset as it was.
   */
  public void setEncoding( String value ) { charset = Charset.forName( value ); }

  protected Charset getCharset() { return charset; }

  public void setAuthRequestId( String value ) { authRequestId = value; }

  /**
   * Returns the name that the user logged in with.
   */
  public String getUserName() { return userName; }

  /**
   * Applies a "Name=Value" setting of this connection: LogDebug.
   */
  public void applyConfig( String setting ) {
    // Only LogDebug is applied; any other name is ignored.
    PropertyRequest request = new PropertyRequest( setting );
    if( request.isProperty( "LogDebug" ) ) {
      logDebug = request.getBooleanValue();
    }
  }

  protected void log( int level, String entry ) {
    // With logLevel 1 a level 3 entry is dropped unless LogDebug is on; levels 1 and below are
    // reported as Info, 2 as Verbose, higher as Debug.
    if( level <= logLevel || logDebug ) {
      getServer().onLog( getSessionId(), level, entry,
          level <= 1 ? "Info" : level == 2 ? "Verbose" : "Debug" );
    }
  }

  private void fireConnectionStatus( String description ) {
    // The session id is parsed as the connection id, so it must be a decimal int or this throws
    // NumberFormatException.
    getServer().onConnectionStatus( getSessionId(), Integer.parseInt( getSessionId() ), "SSH",
        new int[] { 0 }, new String[] { description }, new String[] { getSessionId() },
        new String[] { String.valueOf( getSocket().getRemoteSocketAddress() ) } );
  }

  @Override
  protected void serve() {
    try {
      // Until login this timeout is the login limit: awaitPacket rethrows any timeout before
      // authentication and the connection ends; 0 leaves reads unlimited.
      getSocket().setSoTimeout( timeout * 1000 );
      in = new DataInputStream( new BufferedInputStream( getSocket().getInputStream(), readBufferSize ) );
      out = getSocket().getOutputStream();
      fireConnectionStatus( "Connected" );
      out.write( ( SERVER_VERSION + "\r\n" ).getBytes( StandardCharsets.US_ASCII ) );
      out.flush();
      clientVersion = readVersionLine();
      log( 1, "Client version: " + clientVersion );
      // The server opens the key exchange at once; receiveKexInit negotiates the client's KEXINIT
      // against this one.
      sendKexInit();
      while( true ) {
        receive( readPacket() );
      }
    } catch( Exception e ) {
      // Every way out of the loop lands here; a client DISCONNECT also arrives as an EOFException.
      log( 1, "Connection ended: "
          + ( e instanceof EOFException ? "closed by the client" : e.toString() ) );
    } finally {
      // Channels still in the map were never reported closed, so each gets onChannelClosed and
      // channelClosed before the connection is removed.
      disconnect();
      for( Channel channel : channels.values() ) {
        getServer().onChannelClosed( getSessionId(), channel.localId, channel.type );
        channelClosed( String.valueOf( channel.localId ) );
      }
      getServer().removeConnection( getSessionId() );
      fireConnectionStatus( "Disconnected" );
    }
  }

  private String readVersionLine() throws IOException {
    StringBuilder line = new StringBuilder();
    int lines = 0;
    while( true ) {
      int c = in.read();
      if( c < 0 ) {
        throw new EOFException();
      }
      // Each byte is taken as one character; the line, counted with its '\r' but not its '\n',
      // must end before 255 characters, and trim drops that '\r', so "SSH-2.0-x\r\n" gives
      // "SSH-2.0-x".
      if( c != '\n' ) {
        line.append( (char) c );
        if( line.length() == MAX_VERSION_LINE ) {
          throw new IOException( "No line end in " + MAX_VERSION_LINE + " characters" );
        }
      } else if( line.toString().startsWith( "SSH-" ) ) {
        return line.toString().trim();
      } else {
        // A line not starting with "SSH-" is skipped and counted.
        line.setLength( 0 );
        if( ++lines == MAX_LINES_BEFORE_VERSION ) {
          throw new IOException( "No version line in " + MAX_LINES_BEFORE_VERSION + " lines" );
        }
      }
    }
  }

  // ///////////////// Packets

  private static ByteStream message( int type ) {
    // The type byte leads every payload; callers append the fields after it.
    ByteStream message = new ByteStream();
    message.writeByte( type );
    return message;
  }

  private static byte[] crypt( Cipher cipher, byte[] data ) {
    // update, not doFinal, keeps the CTR counter running from packet to packet; before new keys
    // the cipher is null and data passes unchanged, and an empty array is returned as it is.
    return cipher == null || data.length == 0 ? data : cipher.update( data );
  }

  private static byte[] mac( Mac mac, int sequence, byte[] packet ) {
    // HMAC over the 4-byte big-endian sequence number followed by the unencrypted packet; doFinal
    // resets the Mac for the next packet.
    mac.update( new byte[] { (byte) ( sequence >>> 24 ), (byte) ( sequence >>> 16 ),
        (byte) ( sequence >>> 8 ), (byte) sequence } );
    return mac.doFinal( packet );
  }

  private byte[] readFully( int count ) throws IOException {
    byte[] data = new byte[count];
    // Blocks until all count bytes arrive; an earlier end of stream throws EOFException.
    in.readFully( data );
    return data;
  }

  /**
   * Waits for the next packet. Once the user has logged in, a silent client gets a keep-alive
   * every KeepAliveInterval, and is dropped after KeepAliveCount unanswered ones or after IdleTimeout.
   */
  private void awaitPacket() throws IOException {
    while( true ) {
      try {
        // Peeks one byte and puts it back, so the silence is measured before a packet and
        // readPacket still reads the whole packet.
        in.mark( 1 );
        if( in.read() < 0 ) {
          throw new EOFException();
        }
        in.reset();
        lastReceived = System.nanoTime();
        unansweredKeepAlives = 0;
        return;
      } catch( SocketTimeoutException e ) {
        long silentSeconds = ( System.nanoTime() - lastReceived ) / 1_000_000_000L;
        // Before login every timeout ends the connection; after it, so does a timeout with no
        // keep-alive interval set, or silence reaching IdleTimeout: with interval 30 and
        // IdleTimeout 100, keep-alives go at about 30, 60 and 90 seconds and the timeout at 120
        // ends it.
        if( !authenticated || keepAliveInterval == 0 || idleTimeout > 0 && silentSeconds >= idleTimeout ) {
          throw e;
        }
        // With KeepAliveCount 2 and no IdleTimeout, keep-alives go at 30 and 60 seconds and the
        // timeout at 90 ends the connection.
        if( keepAliveCount > 0 && unansweredKeepAlives >= keepAliveCount ) {
          throw new IOException( "No answer to " + unansweredKeepAlives + " keep-alives" );
        }
        // A global request that wants a reply; any packet from the client, even REQUEST_FAILURE,
        // resets the count at the next peek.
        ByteStream keepAlive = message( GLOBAL_REQUEST );
        keepAlive.writeString( "keepalive@openssh.com" );
        keepAlive.writeBoolean( true );
        send( keepAlive );
        unansweredKeepAlives++;
      }
    }
  }

  private byte[] readPacket() throws IOException {
    awaitPacket();
    // Only the first block is decrypted at first, to learn the length; the length must leave
    // length + 4 a multiple of the block size: with blocks of 8, length 12 gives 16 bytes and
    // passes, length 13 fails.
    byte[] first = crypt( inCipher, readFully( inBlockSize ) );
    int length = new ByteStream( first ).readInt();
    if( length < 5 || length > MAX_INCOMING_PACKET + 1024 || ( length + 4 ) % inBlockSize != 0 ) {
      throw fail( 2, "Bad packet length " + length );
    }
    byte[] packet = Arrays.copyOf( first, length + 4 );
    byte[] rest = crypt( inCipher, readFully( length + 4 - inBlockSize ) );
    System.arraycopy( rest, 0, packet, inBlockSize, rest.length );
    // The MAC is computed over the decrypted packet and compared with MessageDigest.isEqual; a
    // mismatch sends DISCONNECT and ends the connection.
    if( inMac != null && !MessageDigest.isEqual( mac( inMac, inSequence, packet ),
        readFully( inMac.getMacLength() ) ) ) {
      throw fail( 5, "MAC error" );
    }
    // Counts only packets that passed every check; receive reads it back for UNIMPLEMENTED.
    inSequence++;
    // Drops the length, the padding-length byte and the trailing padding: length 12 with padding
    // 10 leaves the single byte at index 5.
    return Arrays.copyOfRange( packet, 5, length + 4 - ( packet[4] & 0xFF ) );
  }

  private synchronized void send( ByteStream message ) throws IOException {
    byte[] payload = message.toByteArray();
    // At least 4 bytes of padding so the whole packet fills blocks: a 1-byte payload with blocks
    // of 8 gives 8 - 6 = 2, raised to 10, for 16 bytes in all.
    int padding = outBlockSize - ( payload.length + 5 ) % outBlockSize;
    if( padding < 4 ) {
      padding += outBlockSize;
    }
    ByteStream packet = new ByteStream();
    // The length counts the padding-length byte, the payload and the padding, not itself.
    packet.writeInt( payload.length + padding + 1 );
    packet.writeByte( padding );
    packet.writeBytes( payload );
    byte[] paddingBytes = new byte[padding];
    random.nextBytes( paddingBytes );
    packet.writeBytes( paddingBytes );
    byte[] clear = packet.toByteArray();
    // Encrypts the packet and sends the MAC of the clear packet after it; synchronized keeps
    // cipher state, MAC and outSequence in step for one packet at a time.
    out.write( crypt( outCipher, clear ) );
    if( outMac != null ) {
      out.write( mac( outMac, outSequence, clear ) );
    }
    out.flush();
    outSequence++;
  }

  /**
   * Sends DISCONNECT and returns the exception that ends the connection.
   */
  private IOException fail( int reason, String description ) {
    try {
      // reason is an SSH disconnect reason code; the empty string is the language tag, and a
      // failed send is swallowed so the caller always gets the exception to throw.
      ByteStream message = message( DISCONNECT );
      message.writeInt( reason );
      message.writeString( description );
      message.writeString( "" );
      send( message );
    } catch( IOException ignored ) {
      // the socket is gone already
    }
    return new IOException( description );
  }

  private void receive( byte[] payload ) throws Exception {
    ByteStream message = new ByteStream( payload );
    int type = message.readByte() & 0xFF;
    log( 3, "Received message " + type + " (" + payload.length + " bytes)." );
    // Numbers from GLOBAL_REQUEST up belong to the connection layer and are refused before login.
    if( type >= GLOBAL_REQUEST && !authenticated ) {
      throw fail( 2, "Message " + type + " before authentication" );
    }
    switch( type ) {
      case DISCONNECT:
        throw new EOFException();
      case IGNORE:
      case UNIMPLEMENTED:
      case DEBUG:
      case REQUEST_SUCCESS:
      case REQUEST_FAILURE:
        break;
      case KEXINIT:
        receiveKexInit( payload );
        break;
      case KEX_ECDH_INIT:
        exchangeKeys( message.readStringBytes() );
        break;
      case NEWKEYS:
        // Input switches to new keys only on the client's NEWKEYS; letters A, C and E pick the
        // client-to-server IV, key and MAC key, and since only HMAC-SHA256 is built, algorithms[4]
        // is not read.
        inCipher = cipher( Cipher.DECRYPT_MODE, algorithms[2], 'A', 'C' );
        inMac = mac( 'E' );
        inBlockSize = 16;
        break;
      case SERVICE_REQUEST:
        receiveServiceRequest( message.readString() );
        break;
      case USERAUTH_REQUEST:
        receiveUserAuthRequest( message );
        break;
      case GLOBAL_REQUEST:
        // The request name is skipped; a failure goes back only if the client wants a reply.
        message.readString();
        if( message.readBoolean() ) {
          send( message( REQUEST_FAILURE ) );
        }
        break;
      case CHANNEL_OPEN:
        receiveChannelOpen( message );
        break;
      case CHANNEL_WINDOW_ADJUST: {
        Channel channel = channel( message.readInt() );
        // The increment is read as unsigned, then queued data may go out.
        channel.remoteWindow += message.readInt() & 0xFFFFFFFFL;
        flush( channel );
        break;
      }
      case CHANNEL_DATA:
        receiveData( channel( message.readInt() ), message.readStringBytes() );
        break;
      case CHANNEL_EOF:
        // The client's EOF is answered with EOF and CLOSE; the channel stays in the map until the
        // client's CLOSE.
        closeChannel( channel( message.readInt() ), CHANNEL_EOF );
        break;
      case CHANNEL_CLOSE: {
        Channel channel = channel( message.readInt() );
        // closeChannel sends CLOSE only if this side has not already.
        closeChannel( channel, CHANNEL_CLOSE );
        channels.remove( channel.localId );
        getServer().onChannelClosed( getSessionId(), channel.localId, channel.type );
        channelClosed( String.valueOf( channel.localId ) );
        break;
      }
      case CHANNEL_REQUEST: {
        Channel channel = channel( message.readInt() );
        String request = message.readString();
        boolean wantReply = message.readBoolean();
        // Refused unless the listener accepts; it gets the whole payload to read the request's
        // fields.
        boolean[] accept = { false };
        getServer().onChannelRequest( getSessionId(), String.valueOf( channel.localId ), request,
            payload, accept );
        if( wantReply ) {
          ByteStream reply = message( accept[0] ? CHANNEL_SUCCESS : CHANNEL_FAILURE );
          reply.writeInt( channel.remoteId );
          send( reply );
        }
        break;
      }
      case CHANNEL_SUCCESS:
      case CHANNEL_FAILURE:
        // A reply to a request this side sent on the channel, passed on with its full payload.
        getServer().onChannelResponse( getSessionId(),
            String.valueOf( channel( message.readInt() ).localId ),
            type == CHANNEL_SUCCESS ? "success" : "failure", payload );
        break;
      default:
        ByteStream reply = message( UNIMPLEMENTED );
        // inSequence was already counted past this packet, so minus one names it.
        reply.writeInt( inSequence - 1 );
        send( reply );
    }
  }

  // ///////////////// Key exchange

  private static String[] supported( String configured, String[] implemented ) {
    // Keeps the configured order and trims each name: "aes256-ctr, 3des-cbc,aes128-ctr" against
    // CIPHERS gives aes256-ctr and aes128-ctr.
    List<String> names = new ArrayList<>();
    for( String name : configured.split( "," ) ) {
      if( Arrays.asList( implemented ).contains( name.trim() ) ) {
        names.add( name.trim() );
      }
    }
    return names.toArray( new String[0] );
  }

  private void sendKexInit() throws IOException {
    // The same list serves both directions for ciphers, MACs and compression.
    String encryption = String.join( ",", supported( encryptionAlgorithms, CIPHERS ) );
    String mac = String.join( ",", supported( macAlgorithms, MACS ) );
    String compression = String.join( ",", supported( compressionAlgorithms, COMPRESSIONS ) );
    ByteStream message = message( KEXINIT );
    byte[] cookie = new byte[16];
    random.nextBytes( cookie );
    message.writeBytes( cookie );
    // Ten name-lists in KEXINIT order; the last two, the languages, are empty.
    for( String list : new String[] {
        String.join( ",", supported( keyExchangeAlgorithms, KEY_EXCHANGES ) ),
        String.join( ",", sshPublicKeyAlgorithms ), encryption, encryption, mac, mac,
        compression, compression, "", "" } ) {
      message.writeString( list );
    }
    // No guessed key exchange packet follows, then the reserved zero.
    message.writeBoolean( false );
    message.writeInt( 0 );
    // Saved for the exchange hash before send frames it.
    serverKexInit = message.toByteArray();
    send( message );
  }

  private void receiveKexInit( byte[] payload ) throws IOException {
    clientKexInit = payload;
    // Null when the client starts a key exchange, since exchangeKeys clears it, so the server
    // answers with a fresh KEXINIT.
    if( serverKexInit == null ) {
      sendKexInit();
    }
    ByteStream client = new ByteStream( payload );
    ByteStream server = new ByteStream( serverKexInit );
    // Skips the type byte and the 16-byte cookie.
    client.readBytes( 17 );
    server.readBytes( 17 );
    algorithms = new String[8];
    // The client's order wins: client "aes256-ctr,aes128-ctr" against server
    // "aes128-ctr,aes256-ctr" picks aes256-ctr.
    for( int i = 0; i < algorithms.length; i++ ) {
      List<String> offered = Arrays.asList( server.readString().split( "," ) );
      for( String name : client.readString().split( "," ) ) {
        if( algorithms[i] == null && offered.contains( name ) ) {
          algorithms[i] = name;
        }
      }
      if( algorithms[i] == null ) {
        throw fail( 3, "No common algorithm in list " + i + " of the key exchange" );
      }
    }
    log( 2, "Negotiated algorithms: " + String.join( ", ", algorithms ) );
  }

  private void exchangeKeys( byte[] clientPublicKey ) throws Exception {
    // A new ephemeral key pair for each exchange.
    KeyPair ephemeral = KeyPairGenerator.getInstance( "X25519" ).generateKeyPair();
    KeyAgreement agreement = KeyAgreement.getInstance( "X25519" );
    agreement.init( ephemeral.getPrivate() );
    // The client sends its raw 32-byte key; the prefix wraps it in the X.509 form that KeyFactory
    // takes.
    PublicKey clientKey = KeyFactory.getInstance( "X25519" ).generatePublic(
        new X509EncodedKeySpec( concat( X25519_KEY_PREFIX, clientPublicKey ) ) );
    agreement.doPhase( clientKey, true );
    ByteStream secret = new ByteStream();
    // The shared secret is hashed and derived from in its mpint form.
    secret.writeMpint( agreement.generateSecret() );
    sharedSecret = secret.toByteArray();
    byte[] serverPublicKey = rawKey( ephemeral.getPublic() );
    ByteStream hostKey = new ByteStream();
    hostKey.writeString( "ssh-ed25519" );
    hostKey.writeString( rawKey( certificate.getPublic() ) );

    ByteStream hash = new ByteStream();
    // The fields of the exchange hash in a fixed order; the client computes the same hash, so
    // changing the order or a field breaks the host key signature.
    hash.writeString( clientVersion );
    hash.writeString( SERVER_VERSION );
    hash.writeString( clientKexInit );
    hash.writeString( serverKexInit );
    hash.writeString( hostKey.toByteArray() );
    hash.writeString( clientPublicKey );
    hash.writeString( serverPublicKey );
    hash.writeBytes( sharedSecret );
    exchangeHash = MessageDigest.getInstance( "SHA-256" ).digest( hash.toByteArray() );
    // The session identifier is the first exchange hash and never changes after.
    if( sessionIdentifier == null ) {
      sessionIdentifier = exchangeHash;
    }
    Signature signer = Signature.getInstance( "Ed25519" );
    signer.initSign( certificate.getPrivate() );
    signer.update( exchangeHash );
    ByteStream signature = new ByteStream();
    signature.writeString( "ssh-ed25519" );
    signature.writeString( signer.sign() );

    ByteStream reply = message( KEX_ECDH_REPLY );
    reply.writeString( hostKey.toByteArray() );
    reply.writeString( serverPublicKey );
    reply.writeString( signature.toByteArray() );
    // The reply and NEWKEYS still go out under the old keys; only after them does output switch,
    // with letters B, D and F for the server-to-client IV, key and MAC key.
    send( reply );
    send( message( NEWKEYS ) );
    outCipher = cipher( Cipher.ENCRYPT_MODE, algorithms[3], 'B', 'D' );
    outMac = mac( 'F' );
    outBlockSize = 16;
    // Lets the next client KEXINIT start a new exchange.
    serverKexInit = null;
  }

  private static byte[] concat( byte[] first, byte[] second ) {
    byte[] all = Arrays.copyOf( first, first.length + second.length );
    System.arraycopy( second, 0, all, first.length, second.length );
    return all;
  }

  /**
   * Returns the raw 32 bytes of an X25519 or Ed25519 public key: the end of its X.509 form.
   */
  private static byte[] rawKey( PublicKey key ) {
    byte[] encoded = key.getEncoded();
    // Relies on the raw key being the last 32 bytes of the X.509 encoding.
    return Arrays.copyOfRange( encoded, encoded.length - 32, encoded.length );
  }

  private byte[] deriveKey( char letter, int length ) throws GeneralSecurityException {
    // First block is SHA-256 of secret, hash, letter and session identifier; each further block
    // hashes secret, hash and all key bytes so far: aes256-ctr needs 32 bytes and takes one block,
    // an IV takes the first 16.
    MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
    digest.update( sharedSecret );
    digest.update( exchangeHash );
    digest.update( (byte) letter );
    byte[] key = digest.digest( sessionIdentifier );
    while( key.length < length ) {
      digest.update( sharedSecret );
      digest.update( exchangeHash );
      key = concat( key, digest.digest( key ) );
    }
    return Arrays.copyOf( key, length );
  }

  private Cipher cipher( int mode, String name, char ivLetter, char keyLetter )
      throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance( "AES/CTR/NoPadding" );
    // Any name other than aes256-ctr gets a 16-byte key, as aes128-ctr.
    int keyLength = name.equals( "aes256-ctr" ) ? 32 : 16;
    cipher.init( mode, new SecretKeySpec( deriveKey( keyLetter, keyLength ), "AES" ),
        new IvParameterSpec( deriveKey( ivLetter, 16 ) ) );
    return cipher;
  }

  private Mac mac( char letter ) throws GeneralSecurityException {
    Mac mac = Mac.getInstance( "HmacSHA256" );
    mac.init( new SecretKeySpec( deriveKey( letter, 32 ), "HmacSHA256" ) );
    return mac;
  }

  // ///////////////// Authentication

  private void receiveServiceRequest( String service ) throws IOException {
    boolean[] accept = { false };
    // The listener decides; a refused service sends DISCONNECT and ends the connection.
    getServer().onServiceRequest( getSessionId(), service, accept );
    if( !accept[0] ) {
      throw fail( 7, "Service not available: " + service );
    }
    ByteStream reply = message( SERVICE_ACCEPT );
    reply.writeString( service );
    send( reply );
  }

  private void receiveUserAuthRequest( ByteStream message ) throws IOException {
    // The user name is decoded with the set charset; the service name is skipped.
    String user = message.readString( charset );
    message.readString();
    String method = message.readString();
    // Requests after login are read and left without reply.
    if( authenticated ) {
      return;
    }
    // Starts as the allowed methods; the listener may change it, and a failure reply names what it
    // holds.
    String[] methodResult = { String.join( ",", supported( authMethods, AUTH_METHODS ) ) };
    boolean[] partialSuccess = { false };
    if( Arrays.asList( methodResult[0].split( "," ) ).contains( method ) ) {
      // The flag before the password is skipped.
      message.readBoolean();
      String password = message.readString( charset );
      // Request ids count per connection: session "7" gives "7.1", "7.2" and so on.
      String requestId = getSessionId() + "." + ( ++authRequestCount );
      boolean[] accept = { false };
      getServer().onUserAuthRequest( getSessionId(), requestId, user, method, password, accept,
          partialSuccess, methodResult, String.valueOf( getSocket().getRemoteSocketAddress() ) );
      // Acceptance sets the user and calls onAuthenticated, but USERAUTH_SUCCESS goes only through
      // completeAuthRequest with the id set by setAuthRequestId.
      if( accept[0] ) {
        log( 1, "User " + user + " accepted." );
        userName = user;
        getServer().onAuthenticated( getSessionId(), requestId );
        return;
      }
      log( 1, "User " + user + " refused." );
      // Only refused passwords count; any other method gets a failure reply without counting.
      authFailures++;
    }
    ByteStream reply = message( USERAUTH_FAILURE );
    reply.writeString( methodResult[0] );
    reply.writeBoolean( partialSuccess[0] );
    send( reply );
    // With MaxAuthAttempts 6, the sixth refused password still gets its failure reply, then
    // DISCONNECT.
    if( authFailures >= maxAuthAttempts ) {
      throw fail( 14, "Too many authentication failures" );
    }
  }

  /**
   * Logs the user in when the request is the one that this connection waits on.
   */
  void completeAuthRequest( String requestId ) {
    // Runs at most once, and only for the awaited request id.
    if( authenticated || !requestId.equals( authRequestId ) ) {
      return;
    }
    try {
      authenticated = true;
      // one socket timeout serves the keep-alives and the idle timeout: the shorter of those that are set
      int timeoutSeconds = keepAliveInterval > 0 && ( idleTimeout == 0 || keepAliveInterval < idleTimeout )
          ? keepAliveInterval : idleTimeout;
      getSocket().setSoTimeout( timeoutSeconds * 1000 );
      send( message( USERAUTH_SUCCESS ) );
    } catch( IOException e ) {
      // If the success message cannot be sent, the connection is dropped.
      disconnect();
    }
  }

  // ///////////////// Channels

  private Channel channel( int localId ) throws IOException {
    // An unknown id in a client message is a protocol error that ends the connection.
    Channel channel = channels.get( localId );
    if( channel == null ) {
      throw fail( 2, "No channel " + localId );
    }
    return channel;
  }

  /**
   * Ends the channel from this side, once: the client's EOF ends the channel's input,
   * and with it what serves the channel.
   */
  private void closeChannel( Channel channel, int reason ) throws IOException {
    // closeSent makes a second call send nothing, so EOF then CLOSE from the client yields one
    // CLOSE.
    if( channel.closeSent ) {
      return;
    }
    channel.closeSent = true;
    for( int type : reason == CHANNEL_EOF ? new int[] { CHANNEL_EOF, CHANNEL_CLOSE }
        : new int[] { CHANNEL_CLOSE } ) {
      ByteStream message = message( type );
      message.writeInt( channel.remoteId );
      send( message );
    }
  }

  private void receiveChannelOpen( ByteStream message ) throws IOException {
    String type = message.readString();
    int remoteId = message.readInt();
    // The window is unsigned 32-bit, hence the long.
    long window = message.readInt() & 0xFFFFFFFFL;
    int maxPacket = message.readInt();
    // The id is taken before the listener decides, so a refused open uses one up.
    int localId = channelCount++;
    boolean[] accept = { false };
    // The type-specific rest of the payload is passed as it stands.
    getServer().onChannelOpenRequest( getSessionId(), String.valueOf( localId ), type,
        message.readBytes( message.available() ), accept );
    if( !accept[0] ) {
      ByteStream reply = message( CHANNEL_OPEN_FAILURE );
      reply.writeInt( remoteId );
      // Reason code 1 with a readable description and an empty language tag.
      reply.writeInt( 1 );
      reply.writeString( "Channel type " + type + " is not accepted." );
      reply.writeString( "" );
      send( reply );
      return;
    }
    channels.put( localId, new Channel( localId, remoteId, type, window, maxPacket ) );
    ByteStream reply = message( CHANNEL_OPEN_CONFIRMATION );
    reply.writeInt( remoteId );
    reply.writeInt( localId );
    // The window and largest packet this side takes from the client.
    reply.writeInt( windowSize );
    reply.writeInt( MAX_INCOMING_PACKET );
    send( reply );
  }

  private void receiveData( Channel channel, byte[] data ) throws IOException {
    // Once half the window is used, the client gets it back: with the default 2097152, an adjust
    // for the bytes received goes after 1048576, and the count starts again.
    channel.received += data.length;
    if( channel.received >= windowSize / 2 ) {
      ByteStream adjust = message( CHANNEL_WINDOW_ADJUST );
      adjust.writeInt( channel.remoteId );
      adjust.writeInt( channel.received );
      send( adjust );
      channel.received = 0;
    }
    getServer().onChannelData( getSessionId(), String.valueOf( channel.localId ), data );
  }

  /**
   * Receives the data of a channel; a subclass that serves a subsystem reads it here.
   */
  protected void receiveChannelData( String channelId, byte[] data ) {
  }

  /**
   * Ends what serves a channel once it has closed; a subclass that serves a subsystem forgets it here.
   */
  protected void channelClosed( String channelId ) {
  }

  /**
   * Sends data on a channel, as far as the client's window allows; the rest follows
   * when the client adjusts the window.
   */
  protected void sendChannelData( String channelId, byte[] data ) throws IOException {
    // The id must be decimal or Integer.valueOf throws; data for an unknown channel is dropped.
    Channel channel = channels.get( Integer.valueOf( channelId ) );
    if( channel != null ) {
      channel.pending.write( data );
      flush( channel );
    }
  }

  private void flush( Channel channel ) throws IOException {
    byte[] pending = channel.pending.toByteArray();
    int offset = 0;
    // Each packet takes the least of what is queued, the window, the client's largest packet and
    // OutgoingPacketSize: 100000 queued against window 65536 and 32768 packets sends two of 32768
    // and keeps 34464.
    while( offset < pending.length && channel.remoteWindow > 0 ) {
      int count = (int) Math.min( Math.min( pending.length - offset, channel.remoteWindow ),
          Math.min( channel.remoteMaxPacket, outgoingPacketSize ) );
      ByteStream message = message( CHANNEL_DATA );
      message.writeInt( channel.remoteId );
      message.writeString( Arrays.copyOfRange( pending, offset, offset + count ) );
      send( message );
      channel.remoteWindow -= count;
      offset += count;
    }
    // The queue keeps only what did not fit, in order, for the next flush.
    channel.pending.reset();
    channel.pending.write( pending, offset, pending.length - offset );
  }
}
