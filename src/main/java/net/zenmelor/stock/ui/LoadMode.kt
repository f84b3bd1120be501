package net.zenmelor.stock.ui

/** How aggressively a [Loader] call surfaces loading state. */
enum class LoadMode { Initial, Refresh, Quiet }
