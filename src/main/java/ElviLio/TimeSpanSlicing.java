/*
 * Collects row slices whose entry key matches a start key or an end key, links the two groups to
 * each other, and holds a duration, a slicing range and a set of visited records. addSlice is the
 * only method that fills the two slice lists; the range and the visited set are written and read
 * through package-level methods.
 */
package ElviLio;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TimeSpanSlicing extends SlicingMode {

    private long durationSeconds;
    private String startKey;
    private String endKey;
    private List<RowSlice> startSlices;
    private List<RowSlice> endSlices;
    private SlicingRange slicingRange;
    private Boundary startBoundary;
    private Boundary endBoundary;
    /**
     * Membership follows Record's equals and hashCode, so marking the same record twice keeps one
     * entry.
     */
    private HashSet<Record> visited;

    public TimeSpanSlicing(long durationSeconds, String startKey, String endKey) {
        super(SlicingType.TimeSpan);
        this.durationSeconds = durationSeconds;
        this.startKey = startKey;
        this.endKey = endKey;
        this.startSlices = new ArrayList<>();
        this.endSlices = new ArrayList<>();
        this.visited = new HashSet<>();
    }

    @Override
    protected void checkSlicingType(SlicingType type) {
        // Any type other than TimeSpan makes this throw a RuntimeException.
        if (type != SlicingType.TimeSpan) {
            throw new RuntimeException("Slicing type should be Restriction.TimeSpan.");
        }
    }

    /**
     * isStart selects which key is tested, so one call adds the slice to at most one list; a slice
     * matching neither key is not stored, yet the relinking below still runs.
     */
    void addSlice(RowSlice slice, boolean isStart) {
        if (isStart && SliceMatcher.matches(this.getStartKey(), slice.getEntry().getKey())) {
            this.startSlices.add(slice);
        }

        if (!isStart && SliceMatcher.matches(this.getEndKey(), slice.getEntry().getKey())) {
            this.endSlices.add(slice);
        }

        // Link every start slice with every end slice.
        for (RowSlice startSlice : this.startSlices) {
            // Later writes replace earlier ones: with starts [A,B] and ends [X,Y], both A and B
            // end up linked to Y, while X and Y are linked to B, and each slice points to itself
            // on its own side.
            for (RowSlice endSlice : this.endSlices) {
                startSlice.setStartSlice(startSlice);
                startSlice.setEndSlice(endSlice);
                endSlice.setStartSlice(startSlice);
                endSlice.setEndSlice(endSlice);
            }
        }

    }

    void setSlicingRange(SlicingRange slicingRange) {
        this.slicingRange = slicingRange;
    }

    SlicingRange getSlicingRange() {
        return this.slicingRange;
    }

    boolean hasStartSlices() {
        return !this.startSlices.isEmpty();
    }

    boolean hasEndSlices() {
        return !this.endSlices.isEmpty();
    }

    Boundary getStartBoundary() {
        return this.startBoundary;
    }

    Boundary getEndBoundary() {
        return this.endBoundary;
    }

    void markVisited(Record record) {
        this.visited.add(record);
    }

    boolean isVisited(Record record) {
        return this.visited.contains(record);
    }

    public long getDurationSeconds() {
        return this.durationSeconds;
    }

    public String getStartKey() {
        return this.startKey;
    }

    public String getEndKey() {
        return this.endKey;
    }

    @Override
    public String toString() {
        return "<SlicingMode:" + SlicingType.TimeSpan + "(" + this.durationSeconds + " s, " + this.startKey + "/" + this.endKey + ")>";
    }
}
