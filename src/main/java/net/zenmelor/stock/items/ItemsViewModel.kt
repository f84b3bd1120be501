package net.zenmelor.stock.items

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zenmelor.core.stock.Item
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.ui.LoadMode
import net.zenmelor.stock.ui.Pager
import net.zenmelor.stock.ui.StockViewModel

class ItemsViewModel(app: StockApplication, private val handle: SavedStateHandle) : StockViewModel(app) {
    private var debounce: Job? = null

    // Query text is mirrored into SavedStateHandle (process-death restore).
    var query by mutableStateOf(handle.get<String>(KEY_Q).orEmpty())
        private set

    /**
     * Starts from the restored query so the first load uses the filter saved before process death.
     */
    private var applied: String? = query.effective()

    val list: Pager<Item> = pager({ it.id }) { page -> api.items(applied, page) }

    init {
        list.reload()
    }

    fun onQuery(v: String) {
        query = v
        handle[KEY_Q] = v
        val next = v.effective()
        // Cancelling before the equality check drops a pending reload when the text returns to the
        // applied query, e.g. applied "ab", typed "abc" then back to "ab" within 350 ms.
        debounce?.cancel()
        if (next == applied) return
        // Debounce only the network request; local typing state stays immediate.
        debounce = viewModelScope.launch {
            delay(350)
            // Pages fetched during the delay still use the previous filter.
            applied = next
            list.reload()
        }
    }

    fun refresh() = list.reload(LoadMode.Refresh)

    override fun onDataChanged() = list.reload(LoadMode.Quiet)

    // The search is applied only once the trimmed query has at least two
    // characters; below that no filter is applied and the full list is shown.
    private fun String.effective(): String? = trim().takeIf { it.length >= 2 }

    private companion object {
        const val KEY_Q = "q"
    }
}
