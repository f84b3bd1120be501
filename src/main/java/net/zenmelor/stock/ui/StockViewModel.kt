package net.zenmelor.stock.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import net.zenmelor.core.common.Page
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.stock.StockApi
import net.zenmelor.stock.StockApplication

/**
 * Base ViewModel — wires a one-shot event channel, an error funnel that ignores unauthorized
 * errors, and a listener that calls [onDataChanged] whenever the app reports changed data.
 * Use [Loader] for one-shot requests and [Pager] for paging lists; both funnel every failure
 * through [showError].
 */
abstract class StockViewModel(val app: StockApplication) : ViewModel() {

    /**
     * Events sent while nothing collects wait here. Because of receiveAsFlow, each event reaches
     * only one collector.
     */
    private val _events = Channel<UiEvent>(Channel.BUFFERED)
    /** One-shot UI events. Never replays. */
    val events: Flow<UiEvent> = _events.receiveAsFlow()

    /**
     * Custom getter, so app.api is read on every access rather than captured once.
     */
    protected val api: StockApi get() = app.api

    init {
        // Collection is tied to viewModelScope and stops when the ViewModel is cleared.
        viewModelScope.launch {
            app.changes
                .drop(1) // skip the initial emission
                .collect { onDataChanged() }
        }
    }

    /** Override to reload whatever the screen displays when data elsewhere changes. */
    protected open fun onDataChanged() = Unit

    /**
     * trySend never suspends. Once the buffer is full, further events are dropped silently, and
     * the result is ignored.
     */
    protected fun send(event: UiEvent) { _events.trySend(event) }

    /** Funnel for every load/paging failure. Unauthorized errors are not shown. */
    protected fun showError(error: ApiError) {
        if (error !is ApiError.Unauthorized) send(UiEvent(error.userMessage))
    }

    /** A one-shot load wired to this ViewModel's error funnel. */
    protected fun <T> loader(
        onSuccess: (T) -> Unit = {},
        fetch: suspend () -> T,
    ) = Loader(viewModelScope, ::showError, onSuccess, fetch)

    /** A paging list wired to this ViewModel's error funnel. */
    protected fun <T : Any> pager(
        key: (T) -> Any,
        fetch: suspend (Int) -> Page<T>,
    ) = Pager(viewModelScope, ::showError, key, fetch)
}
