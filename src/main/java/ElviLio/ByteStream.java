package ElviLio;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A big-endian reader and writer of bytes, with the SSH string and mpint forms.
 */
class ByteStream {

  private byte[] data;
  private final int offset;
  private int position;
  private int limit;

  /**
   * Creates an empty stream to write to.
   */
  public ByteStream() {
    this( new byte[64], 0, 0 );
  }

  public ByteStream( byte[] data ) {
    this( data, 0, data.length );
  }

  public ByteStream( byte[] data, int offset, int length ) {
    this.data = data;
    this.offset = offset;
    this.position = offset;
    this.limit = offset + length;
  }

  /**
   * Returns the number of bytes read so far.
   */
  public int getPosition() {
    return position - offset;
  }

  /**
   * Returns the number of bytes left to read.
   */
  public int available() {
    return limit - position;
  }

  public byte readByte() {
    return readBytes( 1 )[0];
  }

  public int readUInt16() {
    return ( readByte() & 0xFF ) << 8 | ( readByte() & 0xFF );
  }

  public int readInt() {
    return readUInt16() << 16 | readUInt16();
  }

  public long readLong() {
    return (long) readInt() << 32 | ( readInt() & 0xFFFFFFFFL );
  }

  public boolean readBoolean() {
    return readByte() != 0;
  }

  public byte[] readBytes( int count ) {
    if( count < 0 || count > available() ) {
      throw new ValueException( 5, "Read past the end of the data." );
    }
    position += count;
    return Arrays.copyOfRange( data, position - count, position );
  }

  /**
   * Reads an SSH string (uint32 length and bytes) as bytes.
   */
  public byte[] readStringBytes() {
    return readBytes( readInt() );
  }

  /**
   * Reads an SSH string as UTF-8 text.
   */
  public String readString() {
    return readString( StandardCharsets.UTF_8 );
  }

  public String readString( Charset charset ) {
    return new String( readStringBytes(), charset );
  }

  public void writeByte( int value ) {
    if( limit == data.length ) {
      data = Arrays.copyOf( data, data.length * 2 + 1 );
    }
    data[limit++] = (byte) value;
  }

  public void writeUInt8( int value ) {
    writeByte( value );
  }

  public void writeUInt16( int value ) {
    writeByte( value >> 8 );
    writeByte( value );
  }

  public void writeInt( int value ) {
    writeUInt16( value >>> 16 );
    writeUInt16( value );
  }

  public void writeLong( long value ) {
    writeInt( (int) ( value >>> 32 ) );
    writeInt( (int) value );
  }

  public void writeBoolean( boolean value ) {
    writeByte( value ? 1 : 0 );
  }

  public void writeBytes( byte[] bytes ) {
    if( limit + bytes.length > data.length ) {
      data = Arrays.copyOf( data, Math.max( data.length * 2, limit + bytes.length ) );
    }
    System.arraycopy( bytes, 0, data, limit, bytes.length );
    limit += bytes.length;
  }

  /**
   * Writes an SSH string: the uint32 length, then the bytes.
   */
  public void writeString( byte[] bytes ) {
    writeInt( bytes.length );
    writeBytes( bytes );
  }

  public void writeString( String text ) {
    writeString( text, StandardCharsets.UTF_8 );
  }

  public void writeString( String text, Charset charset ) {
    writeString( text.getBytes( charset ) );
  }

  /**
   * Writes unsigned big-endian bytes as an SSH mpint.
   */
  public void writeMpint( byte[] magnitude ) {
    writeString( new BigInteger( 1, magnitude ).toByteArray() );
  }

  public byte[] toByteArray() {
    return Arrays.copyOfRange( data, offset, limit );
  }
}
