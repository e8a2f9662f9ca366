/*
 * Declares a one-method callback that consumes a slice of a byte array.
 */
package ElviLio;

/**
 * Receives encoded bytes.
 */
@FunctionalInterface
public interface ByteSink {

  void write( byte[] data, int offset, int length ) throws Exception;
}
