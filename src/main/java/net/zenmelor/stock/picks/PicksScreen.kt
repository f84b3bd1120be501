package net.zenmelor.stock.picks

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.StockNav
import net.zenmelor.stock.ui.CollectEvents
import net.zenmelor.stock.ui.Fmt
import net.zenmelor.stock.ui.OrderRow
import net.zenmelor.stock.ui.PagedList

/** The Picks tab: the paged list of pick orders; a tap opens one. */
@Composable
fun PicksScreen(nav: StockNav) {
    val vm: PicksViewModel = viewModel(factory = viewModelFactory {
        initializer {
            PicksViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as StockApplication)
        }
    })
    CollectEvents(vm)
    PagedList(vm.list, onRefresh = vm::refresh, emptyText = "No pick orders", tag = "picks_list") { order ->
        // Missing parts are left out, e.g. "Northwind Cafe, Open, due Feb 12".
        OrderRow(
            order.number,
            listOfNotNull(order.customer, order.statusLabel, Fmt.date(order.dueOn, midSentence = true)?.let { "due $it" }),
            Modifier.testTag("pick_${order.id}"),
        ) { nav.pick(order.id) }
    }
}
