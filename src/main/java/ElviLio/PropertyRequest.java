package ElviLio;

/**
 * One setting request: "Name=Value" sets and "Name" gets; "Name[session]"
 * addresses the setting of one connection.
 */
public class PropertyRequest {

  private final String name;
  private final String sessionId;
  private final String value;

  public PropertyRequest( String setting ) {
    int equals = setting.indexOf( '=' );
    String key = ( equals < 0 ? setting : setting.substring( 0, equals ) ).trim();
    int bracket = key.indexOf( '[' );
    if( bracket > 0 && key.endsWith( "]" ) ) {
      sessionId = key.substring( bracket + 1, key.length() - 1 ).trim();
      key = key.substring( 0, bracket ).trim();
    } else {
      sessionId = "";
    }
    name = key;
    value = equals < 0 ? null : setting.substring( equals + 1 );
  }

  public boolean isProperty( String property ) {
    return name.equalsIgnoreCase( property );
  }

  public String getName() {
    return name;
  }

  public boolean isGet() {
    return value == null;
  }

  public String getValue() {
    return value;
  }

  public int getIntValue() {
    return Integer.parseInt( value.trim() );
  }

  public boolean getBooleanValue() {
    return Boolean.parseBoolean( value.trim() );
  }

  /**
   * Returns the session named in brackets, or "" for a server setting.
   */
  public String getSessionId() {
    return sessionId;
  }
}
