/*
 * Keeps a paged list of purchase orders: the first load starts on creation, refresh reloads in
 * Refresh mode, and a data change elsewhere reloads quietly.
 */
package net.zenmelor.stock.receiving

import net.zenmelor.core.stock.PurchaseOrder
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.ui.LoadMode
import net.zenmelor.stock.ui.Pager
import net.zenmelor.stock.ui.StockViewModel

/** Purchase orders, a page at a time. */
class PurchaseOrdersViewModel(app: StockApplication) : StockViewModel(app) {

    /**
     * The first lambda keys each order by its id; the second fetches the given page.
     */
    val list: Pager<PurchaseOrder> = pager({ it.id }) { page -> api.purchaseOrders(page) }

    init {
        list.reload()
    }

    fun refresh() = list.reload(LoadMode.Refresh)

    override fun onDataChanged() = list.reload(LoadMode.Quiet)
}
