/*
 * Declares a serializable value type holding one Long id, so instances with equal ids are equal.
 */
package net.zenmelor.stock

import kotlinx.serialization.Serializable

@Serializable data class PickRoute(val id: Long)
