package ElviLio;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * Adds no behaviour of its own; every call goes to the wrapped delegate connection.
 */
public class ConnectionAdapter extends DelegatingConnection {

  /**
   * Constructor of the adapter.
   * @param delegate the delegate
   */
  public ConnectionAdapter( Connection delegate ) {
    super( delegate );
  }
  
}
