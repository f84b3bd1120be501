package net.zenmelor.stock.batch

import kotlinx.serialization.Serializable

/**
 * One line in a batch.
 *
 * [cost] holds the text as entered.
 */
@Serializable
data class BatchLine(
    val itemId: Long,
    val sku: String,
    val name: String,
    val unit: String = "ea",
    val photo: String? = null,
    val qty: Int,
    val negative: Boolean = false,
    val cost: String = "",
)
