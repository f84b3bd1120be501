package net.zenmelor.stock.ui

/**
 * Runs the "load more" callback of a paging footer, e.g. from a
 * `LaunchedEffect` when the footer comes into view.
 */
class LoadMoreTask(private val onLoadMore: () -> Unit) {
    /**
     * Each call invokes onLoadMore; repeated calls are not collapsed here.
     */
    fun run() = onLoadMore()
}
