package net.zenmelor.stock.scan

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanDebouncerTest {
    @Test fun aHeldCodeStaysSuppressedUntilItIsGoneForTheWindow() {
        val d = ScanDebouncer(windowMs = 2_000)
        assertTrue(d.accept("A", 0))
        assertFalse(d.accept("A", 1_500))
        // Each sighting restarts the window, so a code held in view never repeats.
        assertFalse(d.accept("A", 3_000))
        assertTrue(d.accept("A", 5_000))
        // A different code always passes, and the first one then counts as new again.
        assertTrue(d.accept("B", 5_100))
        assertTrue(d.accept("A", 5_200))
    }
}
