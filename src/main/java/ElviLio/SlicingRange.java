/*
 * Declares an empty public class, with no fields or methods.
 */
package ElviLio;

public class SlicingRange {
}
