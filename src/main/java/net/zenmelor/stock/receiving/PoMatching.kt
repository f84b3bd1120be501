package net.zenmelor.stock.receiving

import net.zenmelor.core.stock.PurchaseOrderLine

/**
 * Matches a scanned barcode to an item line on an open purchase order.
 *
 * The barcode try-list runs over every item *code*, not just `item.barcode`.
 * An SKU-string fallback is kept as a last resort.
 */
object PoMatching {

    /** Normalize a code so a manual typed entry matches what a scanner produces. */
    fun normalize(code: String): String {
        val t = code.trim()
        // Numbers only: drop leading zeros so "042" == "0042" == "42".
        if (t.isNotEmpty() && t.all { it in '0'..'9' }) return t.trimStart('0').ifEmpty { "0" }
        // Everything else: case-insensitive.
        return t.uppercase()
    }

    /**
     * Find the best PO line for a scanned [code], and how many units one scan of it receives.
     *
     * Tries every scanned code the item registered (carrying its pack size), then a stored
     * barcode, then an SKU-string fallback — the fallback scans one unit (pack size 1).
     *
     * Prefers a line still wanting the goods: the first barcode/SKU hit with
     * `qtyRemaining - receivingNow > 0`. Falls back to the first hit even when full.
     *
     * @param lines       the open PO item lines.
     * @param code        the scanned or typed code.
     * @param receivingNow units already allocated to each line, keyed by line id.
     */
    fun match(
        lines: List<PurchaseOrderLine>,
        code: String,
        receivingNow: Map<Long, Int> = emptyMap(),
    ): PoMatch? {
        val target = normalize(code)
        // Blank or whitespace-only input matches nothing.
        if (target.isEmpty()) return null

        fun hit(line: PurchaseOrderLine): Int? {
            val coded = line.item.codes.firstOrNull { normalize(it.code) == target }
            if (coded != null) return coded.packQty
            val bc = line.item.barcode
            return if (bc != null && normalize(bc) == target) 1 else null
        }

        val hits = lines.mapNotNull { l -> hit(l)?.let { l to it } }.ifEmpty {
            // Runs only when no line matched by code or barcode, and compares the trimmed text
            // without normalizing, so "042" does not match SKU "42".
            lines.filter { it.item.sku.trim().equals(code.trim(), ignoreCase = true) }.map { it to 1 }
        }
        if (hits.isEmpty()) return null

        // A line absent from receivingNow counts as nothing received yet. For example,
        // qtyRemaining 5 with 5 receiving now is full and skipped.
        val pick = hits.firstOrNull { (l, _) -> l.qtyRemaining - (receivingNow[l.id] ?: 0) > 0 }
            ?: hits.first()
        // A registered pack size of zero or less still receives one unit per scan.
        return PoMatch(pick.first.id, pick.second.coerceAtLeast(1))
    }
}
