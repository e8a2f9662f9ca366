/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package ElviLio;

public class StatementRequest {
}
