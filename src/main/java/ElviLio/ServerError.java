/*
 * Pairs a numeric code with a description; toString renders them as "Error 1001: text", the form
 * that onError passes to onLog.
 */
package ElviLio;

/**
 * A failure of the server itself.
 */
public class ServerError {

  private final int code;
  private final String description;

  public ServerError( int code, String description ) {
    this.code = code;
    this.description = description;
  }

  public int getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return "Error " + code + ": " + description;
  }
}
