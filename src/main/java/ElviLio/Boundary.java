/*
 * Declares an empty public class that carries no state or behaviour.
 */
package ElviLio;

public class Boundary {
}
