/*
 * Pages pick orders from api.orders, giving the pager each order's id, and reloads at creation, in
 * Refresh mode on request and in Quiet mode when data changes.
 */
package net.zenmelor.stock.picks

import net.zenmelor.core.stock.PickOrder
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.ui.LoadMode
import net.zenmelor.stock.ui.Pager
import net.zenmelor.stock.ui.StockViewModel

class PicksViewModel(app: StockApplication) : StockViewModel(app) {
    val list: Pager<PickOrder> = pager({ it.id }) { page -> api.orders(page) }

    init { list.reload() }

    fun refresh() = list.reload(LoadMode.Refresh)

    override fun onDataChanged() = list.reload(LoadMode.Quiet)
}
