/*
 * Tests BatchLogic.build, which turns a batch into either an Ok request or an Invalid result with
 * per-line and per-field messages. The helpers build lines whose string fields derive from the id.
 * Every batch leaves from location 1 toward destination 2 with reason "r", so only the mode and
 * lines vary between cases.
 */
package net.zenmelor.stock.batch

import net.zenmelor.core.stock.MovementLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BatchLogicTest {
    private fun line(id: Long, qty: Int, negative: Boolean = false, cost: String = "") =
        BatchLine(id, "S$id", "N$id", qty = qty, negative = negative, cost = cost)

    private fun batch(mode: String, vararg lines: BatchLine) =
        Batch(mode, 1L, 2L, reason = "r", lines = lines.toList())

    private fun ok(b: Batch) = (BatchLogic.build(b) as BuildResult.Ok).request

    private fun bad(b: Batch) = BatchLogic.build(b) as BuildResult.Invalid

    @Test fun mergeSumsExceptCountWhichKeepsTheLatest() {
        // Issue sums repeated lines for an item: 2 + 3 gives one line of 5.
        assertEquals(listOf(MovementLine(1L, 5)), ok(batch(Modes.ISSUE, line(1, 2), line(1, 3))).lines)
        // Count keeps the last quantity, 7, rather than the sum.
        assertEquals(7, ok(batch(Modes.COUNT, line(1, 2), line(1, 7))).lines.single().qty)
        // Adjust signs a negative line before summing: 5 + (-3) = 2.
        assertEquals(2, ok(batch(Modes.ADJUST, line(1, 5), line(1, 3, negative = true))).lines.single().qty)
    }

    @Test fun quantityBoundsDependOnMode() {
        assertEquals("Enter at least 1.", bad(batch(Modes.ISSUE, line(1, 0))).lineErrors[1L])
        assertEquals("Enter a change other than 0.", bad(batch(Modes.ADJUST, line(1, 0))).lineErrors[1L])
        // Count accepts 0, while issue and adjust reject it.
        assertEquals(0, ok(batch(Modes.COUNT, line(1, 0))).lines.single().qty)
        assertEquals(-4, ok(batch(Modes.ADJUST, line(1, 4, negative = true))).lines.single().qty)
    }

    @Test fun receiveCostParsing() {
        // A cost with three decimals fails, while a dollar sign and a thousands comma are
        // accepted.
        assertTrue(BatchLogic.parseCost("12.345").isFailure)
        assertEquals(1234.5, BatchLogic.parseCost("$1,234.50").getOrThrow()!!, 0.0)
        assertEquals("Enter a cost like 12.50.", bad(batch(Modes.RECEIVE, line(1, 1, cost = "12.345"))).lineErrors[1L])
        assertEquals(12.5, ok(batch(Modes.RECEIVE, line(1, 1, cost = "12.50"))).lines.single().cost!!, 0.0)
    }

    @Test fun transferNeedsAnotherDestination() {
        val b = batch(Modes.TRANSFER, line(1, 1))
        assertEquals(2L, ok(b).toLocationId)
        assertEquals("Pick where the stock goes.", bad(b.copy(toLocationId = null)).fieldErrors[BatchLogic.FIELD_TO_LOCATION])
        // A destination equal to the source location 1 is refused.
        assertEquals("Pick a different location to move to.", bad(b.copy(toLocationId = 1L)).fieldErrors[BatchLogic.FIELD_TO_LOCATION])
        assertNull(ok(batch(Modes.ISSUE, line(1, 1))).toLocationId)
    }
}
