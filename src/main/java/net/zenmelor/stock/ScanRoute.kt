/*
 * Declares a serializable singleton without properties, so its generated serializer encodes no
 * field values.
 */
package net.zenmelor.stock

import kotlinx.serialization.Serializable

@Serializable data object ScanRoute
