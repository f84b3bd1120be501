/*
 * Declares a serializable singleton with no fields, so it holds no data beyond its own identity.
 */
package net.zenmelor.stock

import kotlinx.serialization.Serializable

@Serializable data object PicksRoute
