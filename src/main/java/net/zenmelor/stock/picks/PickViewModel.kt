/*
 * Holds one pick order's detail, with the id taken from PickRoute; the loader calls api.order at
 * creation, in Refresh mode on request, and in Quiet mode on onDataChanged.
 */
package net.zenmelor.stock.picks

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute
import net.zenmelor.core.stock.PickOrderDetail
import net.zenmelor.stock.PickRoute
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.ui.LoadMode
import net.zenmelor.stock.ui.Loader
import net.zenmelor.stock.ui.StockViewModel

class PickViewModel(app: StockApplication, handle: SavedStateHandle) : StockViewModel(app) {
    /**
     * Fixed at construction, so every load fetches the same order.
     */
    val id: Long = handle.toRoute<PickRoute>().id

    val order: Loader<PickOrderDetail> = loader { api.order(id) }

    init { order.load() }

    fun refresh() = order.load(LoadMode.Refresh)

    override fun onDataChanged() {
        order.load(LoadMode.Quiet)
    }
}
