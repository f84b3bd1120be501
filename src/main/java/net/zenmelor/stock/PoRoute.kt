/*
 * Declares a serializable value holding a single Long id, with equality and hashing generated from
 * that id.
 */
package net.zenmelor.stock

import kotlinx.serialization.Serializable

@Serializable data class PoRoute(val id: Long)
