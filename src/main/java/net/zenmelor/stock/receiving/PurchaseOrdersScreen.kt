package net.zenmelor.stock.receiving

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.core.stock.PurchaseOrder
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.StockNav
import net.zenmelor.stock.ui.CollectEvents
import net.zenmelor.stock.ui.Fmt
import net.zenmelor.stock.ui.PagedList

/** The Receiving tab: purchase orders, a page at a time; a tap opens one to receive against. */
@Composable
fun PurchaseOrdersScreen(nav: StockNav) {
    val vm: PurchaseOrdersViewModel = viewModel(factory = viewModelFactory {
        initializer {
            PurchaseOrdersViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as StockApplication)
        }
    })
    CollectEvents(vm)
    PagedList(
        pager = vm.list,
        onRefresh = vm::refresh,
        emptyText = "No purchase orders",
        tag = "po_list",
        modifier = Modifier.fillMaxSize(),
    ) { po -> PoRow(po, onClick = { nav.po(po.id) }) }
}

/** Number and supplier on the left, status and expected date on the right. */
@Composable
private fun PoRow(po: PurchaseOrder, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().testTag("po_${po.id}").clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(po.number, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                po.supplier?.name ?: "No supplier",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(po.statusLabel, style = MaterialTheme.typography.labelLarge)
            Fmt.date(po.expectedOn)?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
