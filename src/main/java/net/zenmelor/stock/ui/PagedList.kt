package net.zenmelor.stock.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.zenmelor.core.ui.RefreshableBox

/**
 * A [pager]'s items as a pull-to-refresh list tagged [tag]: a spinner on the first load, the error
 * with Retry, [emptyText] when there is nothing, and a footer that loads the next page once it is
 * composed (scrolled into view).
 */
@Composable
fun <T : Any> PagedList(
    pager: Pager<T>,
    onRefresh: () -> Unit,
    emptyText: String,
    tag: String,
    modifier: Modifier = Modifier,
    row: @Composable (T) -> Unit,
) {
    val s by pager.state.collectAsStateWithLifecycle()
    RefreshableBox(refreshing = s.refreshing, onRefresh = onRefresh, modifier = modifier.fillMaxSize()) {
        if (s.loading) {
            Spinner()
        } else {
            LazyColumn(Modifier.fillMaxSize().testTag(tag)) {
                val error = s.error
                if (error != null) {
                    item(key = "error") { ErrorPane(error, onRetry = { pager.reload() }) }
                } else if (s.items.isEmpty()) {
                    item(key = "empty") { MutedLine(emptyText, Modifier.padding(vertical = 16.dp)) }
                }
                items(s.items, key = pager.key) { row(it) }
                if (s.items.isNotEmpty() && !s.endReached) {
                    item(key = "footer") {
                        // Keyed on the count, so a footer still in view after a page lands asks again.
                        LaunchedEffect(s.items.size) { LoadMoreTask(pager::loadMore).run() }
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            if (s.loadingMore) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }
}
