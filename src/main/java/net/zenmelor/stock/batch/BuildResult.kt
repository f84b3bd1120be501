package net.zenmelor.stock.batch

import net.zenmelor.core.stock.MovementRequest

/**
 * Either a request to send or the errors; Ok comes only when both error maps are empty.
 */
sealed interface BuildResult {
    /** The movement request, ready to send. */
    data class Ok(val request: MovementRequest) : BuildResult

    /** The errors, keyed by field name (mode, lines, …) and by item id for
     *  the per-line errors. Plain strings. */
    data class Invalid(
        val fieldErrors: Map<String, String>,
        val lineErrors: Map<Long, String>,
    ) : BuildResult
}
