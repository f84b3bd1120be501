/*
 * Shows one stock item's detail screen and lets the user add that item to a receive batch.
 * ItemScreen gets an ItemViewModel, reads its load state and wraps the content in loading and
 * retry handling plus swipe-to-refresh. ItemDetailList then lays out one lazy list with a fixed
 * order of sections: the card with its add button, the details, purchase orders, pick orders and
 * movements. Each order row hands its id to the StockNav callback, and the add button writes to
 * the BatchViewModel passed in by the caller.
 */
package net.zenmelor.stock.items

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.core.stock.ItemDetail
import net.zenmelor.core.stock.ItemOnOrder
import net.zenmelor.core.stock.ItemOnPickOrder
import net.zenmelor.core.stock.Movement
import net.zenmelor.core.ui.RefreshableBox
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.StockNav
import net.zenmelor.stock.batch.BatchViewModel
import net.zenmelor.stock.ui.CollectEvents
import net.zenmelor.stock.ui.DetailScaffold
import net.zenmelor.stock.ui.Fmt
import net.zenmelor.stock.ui.InfoRow
import net.zenmelor.stock.ui.ItemCard
import net.zenmelor.stock.ui.LoadableContent
import net.zenmelor.stock.ui.MutedLine
import net.zenmelor.stock.ui.OrderRow
import net.zenmelor.stock.ui.SectionHeader
import net.zenmelor.stock.ui.inColor

/**
 * Full-screen item detail: the card, details, open purchase and pick orders, and stock movements.
 * A [RefreshableBox] swipe re-fetches in place.
 */
@Composable
fun ItemScreen(nav: StockNav, batch: BatchViewModel) {
    // The initializer runs only when no ItemViewModel is stored yet for the current owner; later
    // recompositions get the same instance. The cast requires the running Application to be a
    // StockApplication, or a ClassCastException is thrown.
    val vm: ItemViewModel = viewModel(factory = viewModelFactory {
        initializer {
            ItemViewModel(
                app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as StockApplication,
                handle = createSavedStateHandle(),
            )
        }
    })
    CollectEvents(vm)
    // The collection is tied to the lifecycle, so no updates are read while the screen is below
    // STARTED. The state carries both the loaded value and a refreshing flag, which are used
    // separately below.
    val state by vm.item.state.collectAsStateWithLifecycle()

    // The value is null until an item has loaded, for example while loading or after an error, so
    // the title falls back to "Item".
    DetailScaffold(
        title = state.value?.name ?: "Item",
        onBack = nav::back,
    ) { padding ->
        LoadableContent(
            state = state,
            onRetry = { vm.item.load() },
            modifier = Modifier.padding(padding),
            onSignIn = nav::signIn,
        ) { item ->
            RefreshableBox(
                refreshing = state.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                // Each tap adds one unit of this item to the batch; the same item is also what the
                // card shows.
                ItemDetailList(
                    item = item,
                    nav = nav,
                    onAdd = { batch.add(item.toItem(), 1) },
                )
            }
        }
    }
}

@Composable
private fun ItemDetailList(
    item: ItemDetail,
    nav: StockNav,
    onAdd: () -> Unit,
) {
    // Every entry has a string key, and the keys must be unique across the whole list. The fixed
    // section keys and the "po_", "so_" and "m_" prefixes keep the sections from clashing.
    LazyColumn(
        Modifier.fillMaxSize().testTag("item_detail"),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // The card and its button share one list entry, so they always scroll together.
        item(key = "card") {
            ItemCard(item.toItem(), modifier = Modifier.padding(16.dp))
            Button(
                onClick = onAdd,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("add_to_batch"),
            ) { Text("Add to receive batch") }
        }
        item(key = "details") {
            SectionHeader("Details")
            // A null or whitespace-only description leaves out the line entirely, and "Supplier
            // SKU" is handled the same way.
            item.description?.takeIf { it.isNotBlank() }?.let { MutedLine(it) }
            InfoRow("Supplier", item.supplier?.name ?: "None")
            item.supplierSku?.takeIf { it.isNotBlank() }?.let { InfoRow("Supplier SKU", it) }
            InfoRow("Cost", item.cost.formatted)
            InfoRow("Price", item.price.formatted)
            // A null reorder value shows "Not set" rather than zero, so an unset threshold stays
            // distinct from a threshold of 0.
            InfoRow("Reorder point", item.reorderPoint?.toString() ?: "Not set")
            InfoRow("Reorder qty", item.reorderQty?.toString() ?: "Not set")
            InfoRow("Sold last 30 days", item.soldLast30Days.toString())
            // Codes go one per line, with the label in brackets when there is one; for example,
            // "123" labelled "case" and "456" with no label render as "123 (case)" and "456" on
            // separate lines.
            if (item.codes.isNotEmpty()) {
                InfoRow(
                    "Barcodes",
                    item.codes.joinToString("\n") { c -> c.code + (c.label?.let { " ($it)" } ?: "") },
                )
            }
        }
        item(key = "on_order_header") { SectionHeader("On order") }
        // The section header is always shown; the placeholder entry is added only when the list is
        // empty.
        if (item.onOrder.isEmpty()) {
            item(key = "on_order_none") { MutedLine("Nothing on order") }
        }
        // The key joins the order id with the number, so the same order can appear more than once
        // as long as the numbers differ.
        items(item.onOrder, key = { "po_" + it.purchaseOrderId + "_" + it.number }) { po ->
            OnOrderRow(po, nav)
        }
        item(key = "picks_header") { SectionHeader("On pick orders") }
        if (item.onPickOrders.isEmpty()) {
            item(key = "picks_none") { MutedLine("Not on any pick order") }
        }
        items(item.onPickOrders, key = { "so_" + it.orderId + "_" + it.number }) { pick ->
            OnPickOrderRow(pick, nav)
        }
        item(key = "moves_header") { SectionHeader("Movements") }
        if (item.movements.isEmpty()) {
            item(key = "moves_none") { MutedLine("No movements") }
        }
        items(item.movements, key = { "m_" + it.id }) { move -> MovementRow(move) }
    }
}

/** One stock movement: signed quantity coloured by direction, the balance after it, and where, when and by whom. */
@Composable
private fun MovementRow(m: Movement) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp).testTag("movement_" + m.id),
    ) {
        Column(Modifier.weight(1f)) {
            Text(m.typeLabel, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(
                m.location.name + ", " + Fmt.instant(m.at),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Missing or blank parts are dropped before joining; for example, reference "A1", no
            // reason and staff "S1" give "Ref A1, By S1", and the line is skipped when all three
            // are empty.
            val extra = listOfNotNull(
                m.reference?.takeIf { it.isNotBlank() }?.let { "Ref " + it },
                m.reason?.takeIf { it.isNotBlank() },
                m.staff?.takeIf { it.isNotBlank() }?.let { "By " + it },
            )
            if (extra.isNotEmpty()) {
                Text(
                    extra.joinToString(", "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The colour follows only the sign of qty: 5 uses inColor, -2 uses the theme error
            // colour, and 0 uses plain onSurface.
            val qtyColor = when {
                m.qty > 0 -> inColor
                m.qty < 0 -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurface
            }
            Text(
                Fmt.signed(m.qty),
                color = qtyColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The balance is printed as the movement carries it, without signed formatting.
            Text(
                "Balance " + m.balance,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** An open purchase order bringing this item: number, units still to come, expected date; a tap opens it. */
@Composable
private fun OnOrderRow(po: ItemOnOrder, nav: StockNav) = OrderRow(
    po.number,
    listOfNotNull(Fmt.units(po.qtyRemaining) + " to come", Fmt.date(po.expectedOn, midSentence = true)?.let { "expected $it" }),
) { nav.po(po.purchaseOrderId) }

/** A pick order taking this item: number, quantity, status, due date; a tap opens it. */
@Composable
private fun OnPickOrderRow(pick: ItemOnPickOrder, nav: StockNav) = OrderRow(
    pick.number,
    listOfNotNull(
        Fmt.units(pick.qty),
        pick.statusLabel.takeIf { it.isNotBlank() },
        Fmt.date(pick.dueOn, midSentence = true)?.let { "due $it" },
    ),
) { nav.pick(pick.orderId) }
