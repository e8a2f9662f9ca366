package ElviLio;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Helpers for the files that the SFTP server serves.
 */
final class SftpFiles {

  private SftpFiles() {
  }

  /**
   * Tells whether the path is an existing directory.
   */
  static boolean isValidPath( String path ) {
    return Files.isDirectory( Paths.get( path ) );
  }

  /**
   * Returns the extension pairs of the attributes as "name=value" lines.
   */
  static String getExtensions( SftpFileAttributes info ) {
    StringBuilder lines = new StringBuilder();
    for( Map.Entry<String, String> extension : info.getExtensions().entrySet() ) {
      lines.append( extension.getKey() ).append( '=' ).append( extension.getValue() ).append( '\n' );
    }
    return lines.toString();
  }

  /**
   * Replaces the extension pairs of the attributes with the "name=value" lines.
   */
  static void setExtensions( SftpFileAttributes info, String lines ) {
    info.getExtensions().clear();
    for( String line : lines.split( "\n" ) ) {
      int equals = line.indexOf( '=' );
      if( equals > 0 ) {
        info.getExtensions().put( line.substring( 0, equals ), line.substring( equals + 1 ) );
      }
    }
  }
}
