package ElviLio;

public class ConnectionAdapter extends DelegatingConnection {

  /**
   * Constructor of the adapter.
   * @param delegate the delegate
   */
  public ConnectionAdapter( ConnectionDelegate delegate ) {
    super( delegate );
  }
  
}
