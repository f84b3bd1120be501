/*
 * Serializable singleton with no properties, so encoding it carries no data.
 */
package net.zenmelor.stock

import kotlinx.serialization.Serializable

@Serializable
object ItemsRoute
