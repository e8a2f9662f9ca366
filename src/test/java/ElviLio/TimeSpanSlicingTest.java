/*
 * Checks that a time-span slicing keeps only slices whose record names match its start or end
 * pattern. It must also link a matched start with its end, track visited entries, and accept only
 * its own slicing type.
 */
package ElviLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeSpanSlicingTest {

    @Test
    void keepsMatchingSlicesAndLinksStartsWithEnds() {
        TimeSpanSlicing slicing = new TimeSpanSlicing(60, "start.*", "end.*");
        assertEquals("<SlicingMode:TimeSpan(60 s, start.*/end.*)>", slicing.toString());
        RowSlice start = new RowSlice(new Record("start-1"));
        RowSlice end = new RowSlice(new Record("end-1"));

        // None of these count. xstart fails the start pattern, so matching runs from the first
        // character. end-1 offered as a start fails it too, and a null name is ignored without
        // error.
        slicing.addSlice(new RowSlice(new Record("xstart")), true);
        slicing.addSlice(end, true);
        slicing.addSlice(new RowSlice(new Record(null)), false);
        assertFalse(slicing.hasStartSlices());
        assertFalse(slicing.hasEndSlices());

        slicing.addSlice(start, true);
        slicing.addSlice(end, false);
        assertTrue(slicing.hasStartSlices());
        assertTrue(slicing.hasEndSlices());
        assertSame(end, start.getEndSlice());
        assertSame(start, end.getStartSlice());

        slicing.markVisited(start.getEntry());
        assertTrue(slicing.isVisited(start.getEntry()));
        assertFalse(slicing.isVisited(end.getEntry()));
        SlicingRange range = new SlicingRange();
        slicing.setSlicingRange(range);
        assertSame(range, slicing.getSlicingRange());
    }

    @Test
    void onlyTheTimeSpanTypeIsAccepted() {
        TimeSpanSlicing slicing = new TimeSpanSlicing(1, "a", "b");
        slicing.checkSlicingType(SlicingType.TimeSpan);
        // A null type must be rejected with a runtime exception.
        assertThrows(RuntimeException.class, () -> slicing.checkSlicingType(null));
    }
}
