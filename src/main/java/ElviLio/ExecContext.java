/*
 * Declares an empty class; other types only pass and store its instances.
 */
package ElviLio;

public class ExecContext {
}
