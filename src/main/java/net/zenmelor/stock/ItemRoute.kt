/*
 * Serializable data class holding one Long id; equality compares that id.
 */
package net.zenmelor.stock

import kotlinx.serialization.Serializable

@Serializable
data class ItemRoute(
    val id: Long,
)
