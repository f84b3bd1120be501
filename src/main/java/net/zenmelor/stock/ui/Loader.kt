package net.zenmelor.stock.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException

/**
 * Generic load-state holder for the read views: load on appear, pull-to-refresh,
 * loading/error/empty, and stale-data handling.
 */
class Loader<T>(
    private val scope: CoroutineScope,
    private val onError: (ApiError) -> Unit,
    private val onSuccess: (T) -> Unit,
    private val fetch: suspend () -> T,
) {
    private val _state = MutableStateFlow(Loadable<T>(loading = true))
    val state: StateFlow<Loadable<T>> = _state.asStateFlow()

    private var job: Job? = null

    fun load(mode: LoadMode = LoadMode.Initial) {
        // Cancel the previous fetch so its result is not applied on top of this one's.
        job?.cancel()

        _state.update {
            when (mode) {
                // The spinner shows only when there is no value yet; existing data stays visible.
                LoadMode.Initial ->
                    it.copy(loading = it.value == null, error = null)
                LoadMode.Refresh ->
                    it.copy(loading = it.value == null, refreshing = it.value != null, error = null)
                // Quiet = background refresh: the state is left as it is.
                LoadMode.Quiet -> it
            }
        }

        job =
            scope.launch {
                // Only ApiException is handled here; any other exception propagates to scope.
                try {
                    val value = fetch()
                    onSuccess(value)
                    // A success replaces the whole state, clearing loading, refreshing and any
                    // error.
                    _state.value = Loadable(value = value)
                } catch (e: ApiException) {
                    val current = _state.value.value
                    // With no prior value, or on NotFound, the data is dropped and the error state
                    // is shown instead.
                    if (current != null && e.error !is ApiError.NotFound) {
                        // Keep the stale value; surface the error unless quiet.
                        _state.update { it.copy(loading = false, refreshing = false) }
                        if (mode != LoadMode.Quiet) {
                            onError(e.error)
                        }
                    } else {
                        _state.value = Loadable(error = e.error)
                    }
                }
            }
    }

    /** Cancels any running load and resets to the initial loading state. */
    fun clear() {
        job?.cancel()
        _state.value = Loadable(loading = true)
    }
}
