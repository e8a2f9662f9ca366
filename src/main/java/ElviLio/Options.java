/*
 * Declares an empty public class that has no fields or methods.
 */
package ElviLio;

public class Options {
}
