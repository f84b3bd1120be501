package net.zenmelor.stock.receiving

import net.zenmelor.core.stock.Item
import net.zenmelor.core.stock.ItemCode
import net.zenmelor.core.stock.PurchaseOrderLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PoMatchingTest {
    private fun line(id: Long, sku: String, barcode: String?, remaining: Int, vararg codes: ItemCode) =
        PurchaseOrderLine(id, Item(id, sku, "Item $id", barcode = barcode, codes = codes.toList()), remaining, 0, remaining)

    @Test
    fun rules() {
        // Numbers lose leading zeros; everything else is compared case-insensitively.
        assertEquals(PoMatching.normalize("42"), PoMatching.normalize("042"))
        assertEquals("CASE-1", PoMatching.normalize(" case-1 "))

        // Pack codes first (a code equal to the barcode keeps its pack size), then the barcode, then the SKU.
        val a = line(1, "SKU-A", "555", 5, ItemCode("555", packQty = 6), ItemCode("CASE-1", packQty = 12))
        val b = line(2, "777", "0888", 5)
        val c = line(3, "888", null, 5)
        val lines = listOf(c, a, b)
        assertEquals(PoMatch(1, 6), PoMatching.match(lines, "555"))
        assertEquals(PoMatch(1, 12), PoMatching.match(lines, "case-1"))
        assertEquals(PoMatch(2, 1), PoMatching.match(lines, "888"))
        assertEquals(PoMatch(2, 1), PoMatching.match(lines, "777"))
        assertEquals(PoMatch(1, 1), PoMatching.match(lines, "sku-a"))
        // The SKU fallback is not normalised, and blank input matches nothing.
        assertNull(PoMatching.match(lines, "0777"))
        assertNull(PoMatching.match(lines, "  "))

        // A line still wanting goods wins; when all are full, the first hit does.
        val full = line(4, "X", "999", 2)
        val open = line(5, "Y", "999", 3)
        assertEquals(5L, PoMatching.match(listOf(full, open), "999", mapOf(4L to 2))?.lineId)
        assertEquals(4L, PoMatching.match(listOf(full, open), "999", mapOf(4L to 2, 5L to 3))?.lineId)
    }
}
