/*
 * Holds the editing and validation steps for a stock movement batch, with no state of its own.
 * Each mutator takes a Batch and returns a changed copy, so callers must keep the returned value.
 * build() trims and checks the header fields, merges lines per item through merge() and
 * signedQty(), and checks each line's bounds by mode, calling parseCost() in receive mode. It then
 * returns BuildResult.Ok holding a MovementRequest, or Invalid holding every field error and line
 * error found.
 */
package net.zenmelor.stock.batch

import java.math.BigDecimal
import net.zenmelor.core.stock.MovementLine
import net.zenmelor.core.stock.MovementRequest

/**
 * Pure batch logic for movement batches.
 *
 * build() returns the errors keyed by field name ("mode", "lines",
 * "reason", …) → plain error text.
 */
object BatchLogic {

    /**
     * Upper bounds that build() and the line mutators enforce, for line count, per-line quantity
     * and trimmed text lengths.
     */
    const val MAX_LINES = 500
    const val MAX_QTY = 999_999
    const val MAX_REFERENCE = 40
    const val MAX_REASON = 160

    const val FIELD_MODE = "mode"
    const val FIELD_LOCATION = "location_id"
    const val FIELD_TO_LOCATION = "to_location_id"
    const val FIELD_REFERENCE = "reference"
    const val FIELD_REASON = "reason"
    const val FIELD_LINES = "lines"

    /** Add units of an item: sum into the existing line, or append a new
     *  one, capped at MAX_QTY. An item never gets a second line. */
    fun addUnits(
        batch: Batch, itemId: Long, sku: String, name: String, unit: String,
        photo: String?, units: Int,
    ): Batch {
        // Negative units are treated as 0, so adding never lowers a quantity.
        val add = units.coerceAtLeast(0)
        val i = batch.lines.indexOfFirst { it.itemId == itemId }
        val lines = if (i >= 0) {
            // The sum is done in Long and capped before narrowing, so 999_000 plus 5_000 gives
            // 999_999.
            batch.lines.mapIndexed { idx, l ->
                if (idx != i) l else l.copy(qty = (l.qty.toLong() + add).coerceAtMost(MAX_QTY.toLong()).toInt())
            }
        } else {
            batch.lines + BatchLine(itemId, sku, name, unit, photo, add.coerceAtMost(MAX_QTY))
        }
        return batch.copy(lines = lines)
    }

    /** Overwrite a line's qty, clamped to 0..MAX_QTY. */
    fun setQty(batch: Batch, itemId: Long, qty: Int): Batch = mapLine(batch, itemId) {
        it.copy(qty = qty.coerceIn(0, MAX_QTY))
    }

    // ---- per-line mutations ----

    fun step(batch: Batch, itemId: Long, delta: Int): Batch = mapLine(batch, itemId) {
        // The result is clamped, so qty 2 with delta -5 becomes 0. It never goes negative;
        // signedQty() gives the sign instead.
        it.copy(qty = (it.qty + delta).coerceIn(0, MAX_QTY))
    }

    /**
     * The flag is read only by signedQty(), and only in adjust mode.
     */
    fun setNegative(batch: Batch, itemId: Long, negative: Boolean): Batch =
        mapLine(batch, itemId) { it.copy(negative = negative) }

    /**
     * Cost is kept as raw text and parsed only when build() runs in receive mode.
     */
    fun setCost(batch: Batch, itemId: Long, text: String): Batch =
        mapLine(batch, itemId) { it.copy(cost = text) }

    /**
     * Drops every line with this item id; an unknown id leaves the batch unchanged.
     */
    fun remove(batch: Batch, itemId: Long): Batch =
        batch.copy(lines = batch.lines.filterNot { it.itemId == itemId })

    /** A line's signed quantity for the given mode (only adjust can be negative). */
    fun signedQty(line: BatchLine, mode: String?): Int =
        if (mode == Modes.ADJUST && line.negative) -line.qty else line.qty

    /**
     * Parse the receive cost (at most two decimals, 0..1000000); blank → none.
     * A failure only matters in receive mode; other modes build a null cost
     * and never read this result.
     */
    fun parseCost(text: String): Result<Double?> {
        // Strips one leading "$" and all commas, so " $1,234.50 " becomes "1234.50".
        val t = text.trim().removePrefix("$").replace(",", "").trim()
        if (t.isEmpty()) return Result.success(null)
        val bd = t.toBigDecimalOrNull()
            ?: return Result.failure(IllegalArgumentException())
        // scale() > 2 rejects "12.345", while "12.50" (scale 2) passes.
        if (bd.signum() < 0 || bd.scale() > 2 ||
            bd > BigDecimal("1000000")) {
            return Result.failure(IllegalArgumentException())
        }
        return Result.success(bd.toDouble())
    }

    /** Validate the whole batch into a movement request, or the errors. */
    fun build(batch: Batch): BuildResult {
        val errs = mutableMapOf<String, String>()
        val lineErrs = mutableMapOf<Long, String>()
        val mode = batch.mode
        // Checks add to errs rather than returning early, so all problems are reported together.
        if (mode == null) {
            errs[FIELD_MODE] = "Pick what you are doing."
        }
        if (batch.locationId == null) {
            errs[FIELD_LOCATION] = "Pick a location."
        }
        if (mode == Modes.TRANSFER) {
            when {
                batch.toLocationId == null ->
                    errs[FIELD_TO_LOCATION] = "Pick where the stock goes."
                // Equality is tested only when a source location is set.
                batch.locationId != null && batch.toLocationId == batch.locationId ->
                    errs[FIELD_TO_LOCATION] = "Pick a different location to move to."
            }
        }

        val reference = batch.reference.trim()
        if (reference.length > MAX_REFERENCE) {
            errs[FIELD_REFERENCE] = "Use $MAX_REFERENCE characters or fewer."
        }
        val reason = batch.reason.trim()
        when {
            // The length check comes first, so an over-long adjust reason gets the length message.
            reason.length > MAX_REASON ->
                errs[FIELD_REASON] = "Use $MAX_REASON characters or fewer."
            mode == Modes.ADJUST && reason.isEmpty() ->
                errs[FIELD_REASON] = "Give a reason for the adjustment."
        }

        // Same item twice sums into one line; a count takes the latest
        // line's quantity instead.
        val merged = merge(batch.lines, mode)
        when {
            // Counts are taken after merging, so repeated items count once.
            merged.isEmpty() -> errs[FIELD_LINES] = "Add at least one item."
            merged.size > MAX_LINES -> errs[FIELD_LINES] = "A batch can have up to $MAX_LINES items."
        }

        // Per-line bounds depend on the mode.
        val out = mutableListOf<MovementLine>()
        for (l in merged) {
            var err: String? = null
            val cost: Double? = when (mode) {
                // Adjust quantities are signed by merge(), so only a net change of 0 is rejected.
                Modes.ADJUST -> { if (l.qty == 0) err = "Enter a change other than 0."; null }
                Modes.COUNT -> { if (l.qty < 0) err = "Enter 0 or more."; null }
                else -> {
                    // Transfer, issue, receive and an unset mode all need a positive quantity.
                    if (l.qty <= 0) err = "Enter at least 1."
                    if (mode == Modes.RECEIVE) {
                        parseCost(l.costText).getOrElse {
                            // A quantity error takes precedence over a cost error on the same
                            // line.
                            if (err == null) err = "Enter a cost like 12.50."
                            null
                        }
                    } else {
                        null
                    }
                }
            }
            err?.let { lineErrs[l.itemId] = it }
            // Lines are collected even when invalid; the list is dropped if any error exists.
            out += MovementLine(l.itemId, l.qty, cost)
        }
        if (errs.isNotEmpty() || lineErrs.isNotEmpty()) {
            return BuildResult.Invalid(errs, lineErrs)
        }
        // mode and locationId are non-null here, because a null value would have added an error.
        // The destination is sent only for transfers.
        return BuildResult.Ok(
            MovementRequest(
                mode!!,
                batch.locationId!!,
                if (mode == Modes.TRANSFER) batch.toLocationId else null,
                reference.ifEmpty { null },
                reason.ifEmpty { null },
                out,
            )
        )
    }

    /**
     * One item's combined quantity and the cost text that applies to it.
     */
    private data class Merged(val itemId: Long, val qty: Int, val costText: String)

    private fun merge(lines: List<BatchLine>, mode: String?): List<Merged> {
        /**
         * LinkedHashMap keeps items in the order they first appear.
         */
        val by = LinkedHashMap<Long, Merged>()
        for (l in lines) {
            val q = signedQty(l, mode)
            val cur = by[l.itemId]
            by[l.itemId] = when {
                // In count mode a later line replaces the quantity, so 5 then 3 gives 3. Other
                // modes add in Long and clamp to ±MAX_QTY, so adjust +4 and -6 gives -2. In both
                // cases a later blank cost keeps the earlier cost text.
                cur == null -> Merged(l.itemId, q, l.cost)
                mode == Modes.COUNT -> Merged(l.itemId, q, l.cost.ifBlank { cur.costText })
                else -> Merged(
                    l.itemId,
                    (cur.qty.toLong() + q).coerceIn(-MAX_QTY.toLong(), MAX_QTY.toLong()).toInt(),
                    l.cost.ifBlank { cur.costText },
                )
            }
        }
        return by.values.toList()
    }

    /**
     * Applies f to each line with the given id; an unmatched id leaves the batch unchanged.
     */
    private inline fun mapLine(batch: Batch, itemId: Long, f: (BatchLine) -> BatchLine) =
        batch.copy(lines = batch.lines.map { if (it.itemId == itemId) f(it) else it })
}
