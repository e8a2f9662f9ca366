package ElviLio;

/**
 * A way of slicing records; each mode accepts only its own type.
 */
public abstract class SlicingMode {

    protected SlicingMode(SlicingType type) {
        checkSlicingType(type);
    }

    /**
     * Refuses a type that the mode does not handle.
     */
    protected abstract void checkSlicingType(SlicingType type);
}
