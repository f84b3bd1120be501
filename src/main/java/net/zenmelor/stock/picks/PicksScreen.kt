package net.zenmelor.stock.picks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.StockNav
import net.zenmelor.stock.ui.CollectEvents
import net.zenmelor.stock.ui.Fmt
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
        Column(
            Modifier.fillMaxWidth().clickable { nav.pick(order.id) }
                .padding(horizontal = 16.dp, vertical = 12.dp).testTag("pick_${order.id}"),
        ) {
            Text(order.number, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            // Missing parts are left out, e.g. "Northwind Cafe · Open · due Feb 12".
            Text(
                listOfNotNull(order.customer, order.statusLabel, Fmt.date(order.dueOn, midSentence = true)?.let { "due $it" })
                    .joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
