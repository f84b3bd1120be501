/*
 * Serializable batch whose fields all have defaults, so Batch() needs no arguments.
 */
package net.zenmelor.stock.batch

import kotlinx.serialization.Serializable

@Serializable
data class Batch(
    val mode: String? = null,
    val locationId: Long? = null,
    val toLocationId: Long? = null,
    val reference: String = "",
    val reason: String = "",
    val lines: List<BatchLine> = emptyList(),
) {
    /**
     * Sum of each line's qty; 0 when lines is empty.
     */
    val totalUnits: Int get() = lines.sumOf { it.qty }
}
