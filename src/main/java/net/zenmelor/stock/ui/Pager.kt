package net.zenmelor.stock.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.zenmelor.core.common.Page
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException

/** The state of a paged list. [error] is set only when there are no items to show. */
data class Paged<T>(
    val items: List<T> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: ApiError? = null,
    val endReached: Boolean = false,
)

/**
 * A paged list: [reload] fetches page 1 and replaces the items, [loadMore] appends the next page,
 * dropping items whose [key] is already shown. A failure keeps the items and goes to [onError]; with
 * nothing shown, as with [Loader], it becomes the state's error instead.
 */
class Pager<T : Any>(
    private val scope: CoroutineScope,
    private val onError: (ApiError) -> Unit,
    val key: (T) -> Any,
    private val fetch: suspend (Int) -> Page<T>,
) {
    private val _state = MutableStateFlow(Paged<T>())
    val state: StateFlow<Paged<T>> = _state.asStateFlow()

    private var page = 0
    private var job: Job? = null

    fun reload(mode: LoadMode = LoadMode.Initial) {
        // Cancel any running load (page 1 or a next page) so its result is not applied.
        job?.cancel()
        _state.update {
            when (mode) {
                LoadMode.Initial -> it.copy(loading = it.items.isEmpty(), loadingMore = false, error = null)
                LoadMode.Refresh -> it.copy(refreshing = true, loadingMore = false, error = null)
                LoadMode.Quiet -> it.copy(loadingMore = false)
            }
        }
        load(1, mode)
    }

    /** Loads the next page unless a load is running or the last page is shown. */
    fun loadMore() {
        val s = _state.value
        if (s.endReached || s.loading || s.loadingMore || job?.isActive == true) return
        _state.update { it.copy(loadingMore = true) }
        load(page + 1, LoadMode.Initial)
    }

    private fun load(n: Int, mode: LoadMode) {
        job = scope.launch {
            try {
                val p = fetch(n)
                page = n
                _state.update { s ->
                    val seen = HashSet<Any>()
                    val kept = if (n == 1) emptyList() else s.items.onEach { seen.add(key(it)) }
                    Paged(items = kept + p.data.filter { seen.add(key(it)) }, endReached = !p.hasMore)
                }
            } catch (e: ApiException) {
                val shown = _state.value.items.isNotEmpty()
                _state.update {
                    it.copy(loading = false, refreshing = false, loadingMore = false, error = if (shown) null else e.error)
                }
                if (shown && mode != LoadMode.Quiet) onError(e.error)
            }
        }
    }
}
