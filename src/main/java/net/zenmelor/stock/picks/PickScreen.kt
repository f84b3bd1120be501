package net.zenmelor.stock.picks

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.core.stock.PickOrderLine
import net.zenmelor.core.ui.RefreshableBox
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.StockNav
import net.zenmelor.stock.ui.CollectEvents
import net.zenmelor.stock.ui.DetailScaffold
import net.zenmelor.stock.ui.Fmt
import net.zenmelor.stock.ui.InfoRow
import net.zenmelor.stock.ui.LoadableContent
import net.zenmelor.stock.ui.SectionHeader

/** A pick order, read only: its header and lines; a swipe re-fetches it. */
@Composable
fun PickScreen(nav: StockNav) {
    val vm: PickViewModel = viewModel(factory = viewModelFactory {
        initializer {
            PickViewModel(
                this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as StockApplication,
                createSavedStateHandle(),
            )
        }
    })
    CollectEvents(vm)
    val state by vm.order.state.collectAsStateWithLifecycle()

    DetailScaffold(title = state.value?.number ?: "Pick order", onBack = nav::back) { padding ->
        LoadableContent(
            state = state,
            onRetry = { vm.order.load() },
            modifier = Modifier.padding(padding),
            onSignIn = nav::signIn,
        ) { order ->
            RefreshableBox(
                refreshing = state.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                LazyColumn(
                    Modifier.fillMaxSize().testTag("pick_detail"),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    item(key = "header") {
                        InfoRow("Customer", order.customer ?: "None")
                        InfoRow("Status", order.statusLabel)
                        InfoRow("Due", Fmt.date(order.dueOn) ?: "Not set")
                        order.notes?.takeIf { it.isNotBlank() }?.let { InfoRow("Notes", it) }
                        SectionHeader("Lines")
                    }
                    items(order.lines, key = { it.id }) { line -> PickLineRow(line) }
                }
            }
        }
    }
}

/** One line: item name, SKU and location on the left, quantity on the right. */
@Composable
private fun PickLineRow(line: PickOrderLine) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(line.item.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(
                listOfNotNull(line.item.sku, line.location?.name).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(Fmt.units(line.qty, line.item.unit), fontWeight = FontWeight.SemiBold)
    }
}
