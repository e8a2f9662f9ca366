package ElviLio;

/**
 * The kinds of slicing.
 */
public enum SlicingType {
    TimeSpan
}
