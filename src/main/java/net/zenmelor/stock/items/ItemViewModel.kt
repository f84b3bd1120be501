/*
 * Holds the detail of one item, whose id comes from the navigation route, and fetches it through
 * api.item at start, on refresh, and in Quiet mode when data changes.
 */
package net.zenmelor.stock.items

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute
import net.zenmelor.core.stock.ItemDetail
import net.zenmelor.stock.ItemRoute
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.ui.LoadMode
import net.zenmelor.stock.ui.Loader
import net.zenmelor.stock.ui.StockViewModel

class ItemViewModel(app: StockApplication, handle: SavedStateHandle) : StockViewModel(app) {
    val id: Long = handle.toRoute<ItemRoute>().id

    val item: Loader<ItemDetail> = loader { api.item(id) }

    /**
     * Runs after id and item are set, because Kotlin initializes properties and init blocks in
     * declaration order.
     */
    init { item.load() }

    fun refresh() = item.load(LoadMode.Refresh)

    override fun onDataChanged() {
        // Refresh quietly when the underlying data changes.
        item.load(LoadMode.Quiet)
    }
}
