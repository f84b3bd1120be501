/*
 * Declares a field-free serializable singleton; being a data object, its toString prints its name.
 */
package net.zenmelor.stock

import kotlinx.serialization.Serializable

@Serializable data object ReceivingRoute
