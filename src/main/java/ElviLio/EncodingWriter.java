package ElviLio;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Encodes character data with a charset and writes the bytes to a sink.
 */
public class EncodingWriter {

  /**
   * A null sink is allowed; encoded bytes are then produced and discarded.
   */
  private ByteSink sink;
  private CharsetEncoder encoder;
  private ByteBuffer outputBuffer;
  private CharBuffer inputBuffer;
  private CharBuffer emptyInput;

  /**
   * Constructs a new encoding writer.
   * @param encoding the character set encoding
   * @param writer the sink for encoded bytes, may be null
   */
  public EncodingWriter( String encoding, ByteSink writer ) {
    this( 4096, encoding, writer );
  }

  /**
   * Constructs a new writer with the given buffer
   * size and character set encoding.
   * @param bufferSize the buffer size
   * @param encoding the character set encoding
   * @param writer the sink for encoded bytes, may be null
   */
  public EncodingWriter(int bufferSize, String encoding, ByteSink writer ) {
    this( bufferSize, Charset.forName(encoding), writer);
  }
  
  /**
   * Constructs a new writer with the given buffer
   * size and character set encoder.
   * @param bufferSize the buffer size
   * @param charset the character set
   * @param writer the sink for encoded bytes, may be null
   */
  public EncodingWriter(int bufferSize, Charset charset, ByteSink writer ) {
    // Output capacity in bytes; 4096 unless a size is given.
    outputBuffer = ByteBuffer.allocate(bufferSize);
    encoder = charset.newEncoder();
    // Bad or unmappable characters become the charset's replacement bytes, so encoding errors
    // never reach the caller.
    encoder.onMalformedInput(CodingErrorAction.REPLACE);
    encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    encoder.reset();
    
    // Input is staged in 2048-char chunks whatever the output buffer size.
    inputBuffer = CharBuffer.allocate(2048);
    emptyInput = CharBuffer.allocate(0); 
    
    sink = writer;
  }
  
  /**
   * Buffers the given character data for writing.
   * @param str the character data to buffer
   */
  public void write(String str)
  throws Exception {
    
    int offset = 0;
    
    while (offset < str.length()) {
      int writeLen = Math.min(str.length() - offset, 
              inputBuffer.remaining());
      
      // The third argument is an end index, not a length; writeLen never exceeds remaining(), so
      // the put cannot overflow.
      inputBuffer.put(str, offset, offset + writeLen);  
      offset += writeLen;
      
      inputBuffer.flip();
      
      encodeBuffer(inputBuffer, false);
      
      // compact keeps characters the encoder left unconsumed, such as a high surrogate awaiting
      // its pair, for the next chunk.
      inputBuffer.compact();
    }
    
  }
  
  /**
   * Finishes and flushes all buffered data using the current
   * encoder. The buffers are cleared, but not the sink.
   */
  public void finish() throws Exception {
    
    outputBuffer.clear();
 
    // An empty input with endOfInput true lets the encoder emit any final bytes before flush.
    encodeBuffer(emptyInput, true);
    // CharsetEncoder requires flush to come after the end-of-input encode call.
    CoderResult result = encoder.flush(outputBuffer);
    if (result.isError()) {
      result.throwException();
    }
    
    drainBuffer();
    reset();
  }
  
  /**
   * Resets the current encoder and clears the input and output buffers.
   * The underlying sink is not reset.
   */
  public void reset() {
    encoder.reset();
    inputBuffer.clear();
    outputBuffer.clear();
  }
  
  /**
   * Finishes and flushes the current character encoding.
   */
  public void flush() throws Exception {
    finish();
    encoder.reset();
  }
  
  /**
   * Encodes the given character buffer, and 
   * emits the encoded data to the sink.
   * @param input the character buffer to encode
   * @param endOfInput true if this is the end of the input
   */
  private void encodeBuffer(CharBuffer input, boolean endOfInput) throws Exception {
    CoderResult result;
    
    // Overflow means the output buffer filled; drain it and encode again until all input is
    // consumed.
    do {
      outputBuffer.clear();
      
      result = encoder.encode(input, outputBuffer, endOfInput);
      if (result.isError()) {
        result.throwException();
      }
      
      drainBuffer();
    } while (!result.isUnderflow());
  }
  
  /**
   * Writes any content in the output buffer
   * to the sink and clears the buffer.
   */
  private void drainBuffer() throws Exception {
    outputBuffer.flip();
    
    if (sink != null 
        && outputBuffer.remaining() > 0) {
      // The buffer comes from allocate, so it is array-backed and array() is usable.
      sink.write(outputBuffer.array(), outputBuffer.arrayOffset(), outputBuffer.remaining());
    }
    
    outputBuffer.clear();
  }
  
}
