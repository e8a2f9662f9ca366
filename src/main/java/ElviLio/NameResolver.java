package ElviLio;

/**
 * Resolves a name to a list of strings.
 */
public interface NameResolver {

  /**
   * Implementations decide how server and userRef affect the names returned.
   */
  public String[] resolveNames(String name, 
      String server, 
      String userRef);
  
}
