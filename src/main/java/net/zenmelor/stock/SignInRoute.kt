/*
 * Serializable singleton route for the sign-in screen; StockNav.signIn and session exits navigate
 * here after popping the whole graph.
 */
package net.zenmelor.stock

import kotlinx.serialization.Serializable

@Serializable data object SignInRoute
