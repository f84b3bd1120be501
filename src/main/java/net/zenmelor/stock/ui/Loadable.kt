package net.zenmelor.stock.ui

import net.zenmelor.core.net.ApiError

/** The state of a view's data. */
data class Loadable<T>(
    val value: T? = null,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: ApiError? = null,
)
