/*
 * Renders the screen for receiving stock against one purchase order, built on a view model that
 * holds the loaded order and the per-line quantities being received. The view model's loadable
 * state drives the title, the bottom bar and the body, and the body is only drawn once the order
 * has loaded. Each line row reads its quantity from the view model's receiving map by line id and
 * writes changes back through setQty. The bottom bar sums that same map to label and enable the
 * submit button, so the stepper, the scanner and "Receive all" all feed one shared tally.
 */
package net.zenmelor.stock.receiving

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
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
import net.zenmelor.core.stock.PurchaseOrderDetail
import net.zenmelor.core.stock.PurchaseOrderLine
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.StockNav
import net.zenmelor.stock.scan.ScannerPanel
import net.zenmelor.stock.ui.CollectEvents
import net.zenmelor.stock.ui.DetailScaffold
import net.zenmelor.stock.ui.Fmt
import net.zenmelor.stock.ui.InfoRow
import net.zenmelor.stock.ui.LoadableContent
import net.zenmelor.stock.ui.Notice
import net.zenmelor.stock.ui.QtyStepper
import net.zenmelor.stock.ui.SectionHeader
import net.zenmelor.stock.ui.errorBorder
import net.zenmelor.stock.ui.keyboardAware

/**
 * Receive against a purchase order. Scan (or tap) items to tally what is
 * arriving, then submit to receive it.
 */
@Composable
fun PurchaseOrderScreen(nav: StockNav) {
    // The initializer reads the Application from the creation extras and casts it to
    // StockApplication, so the cast throws if the app runs under a different Application class;
    // createSavedStateHandle hands the view model state that outlives process recreation.
    val factory = viewModelFactory {
        initializer {
            PurchaseOrderViewModel(
                get(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY) as StockApplication,
                createSavedStateHandle(),
            )
        }
    }
    // viewModel returns the instance already held by the current owner, so the factory runs only
    // on first creation and recompositions reuse the same view model and its tally.
    val vm: PurchaseOrderViewModel = viewModel(factory = factory)

    CollectEvents(vm)

    // Collection pauses while the lifecycle is below STARTED; po stays null until the loadable
    // holds a value, which is why the title falls back to "Purchase order".
    val loadable by vm.po.state.collectAsStateWithLifecycle()
    val po = loadable.value

    DetailScaffold(
        title = po?.number ?: "Purchase order",
        onBack = nav::back,
        bottomBar = {
            // The bottom bar only shows once the PO is loaded AND has lines
            // to default from; hidden otherwise.
            if (po != null && po.lines.isNotEmpty()) {
                Surface(tonalElevation = 3.dp) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Passes the lines of the currently loaded order, and is disabled while a
                        // submit is in flight.
                        OutlinedButton(
                            onClick = { vm.receiveAll(po.lines) },
                            enabled = !vm.submitting,
                            modifier = Modifier
                                .weight(1f)
                                .height(52.dp)
                                .testTag("receive_all"),
                        ) { Text("Receive all") }
                        // How many units are being received, across every line.
                        val pending = vm.receiving.values.sum()
                        // Needs both no submit running and a positive total; for example receiving
                        // {a: 2, b: 3} sums to 5 and reads "Receive 5", while an empty map sums to
                        // 0 and leaves the button disabled with the plain label.
                        Button(
                            onClick = vm::submit,
                            enabled = !vm.submitting && pending > 0,
                            modifier = Modifier
                                .weight(1f)
                                .height(52.dp)
                                .testTag("receive_submit"),
                        ) {
                            // While submitting, a small spinner in onPrimary replaces the label so
                            // it stays visible against the filled button.
                            if (vm.submitting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text(
                                    if (pending > 0) "Receive $pending" else "Receive",
                                )
                            }
                        }
                    }
                }
            }
        },
    ) { padding ->
        LoadableContent(
            state = loadable,
            onRetry = { vm.po.load() },
            modifier = Modifier.padding(padding),
            onSignIn = nav::signIn,
        ) { data ->
            PoContent(vm = vm, po = data, padding = padding)
        }
    }
}

@Composable
private fun PoContent(
    vm: PurchaseOrderViewModel,
    po: PurchaseOrderDetail,
    padding: PaddingValues,
) {
    // Every item carries a fixed key, so scroll position and item state follow the content rather
    // than its index when messages or lines appear and disappear.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .keyboardAware(padding)
            .testTag("po_detail"),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Missing supplier and expected date show fallback text instead of dropping the row, so
        // the header keeps the same shape for every order.
        item(key = "header") {
            InfoRow("Supplier", po.supplier?.name ?: "None")
            InfoRow("Status", po.statusLabel)
            InfoRow("Receive into", po.location.name)
            InfoRow("Expected", po.expectedOn?.let { Fmt.date(it) } ?: "Not set")
            InfoRow("Received", "${po.unitsReceived} of ${po.unitsOrdered} units")
            InfoRow("Total", po.total.formatted)
            // takeIf with isNotBlank drops null, empty and whitespace-only notes alike, so a Notes
            // row appears only when there is real text.
            po.notes?.takeIf { it.isNotBlank() }?.let { InfoRow("Notes", it) }
        }

        item(key = "scanner") {
            SectionHeader("Scan what arrived")
            // Typed or camera codes go to vm.onCode and submitting calls vm.scan; busy is fixed at
            // false, so the panel never shows a busy state here.
            ScannerPanel(
                code = vm.code,
                onCodeChange = vm::onCode,
                onSubmit = vm::scan,
                busy = false,
                modifier = Modifier.padding(horizontal = 16.dp),
                buttonLabel = "Add",
                cameraHeight = 200.dp,
                cameraToggle = true,
            )
            // The scan message appears under the scanner only while the view model holds one.
            vm.scanMessage?.let {
                Text(
                    text = it,
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .testTag("po_scan_message"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        item(key = "messages") {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The error and the result are checked separately, so both notices can show at
                // once if the view model sets both.
                vm.formError?.let {
                    Notice(it, isError = true, modifier = Modifier.testTag("receive_error"))
                }
                vm.result?.let {
                    Notice(it, modifier = Modifier.testTag("receive_result"))
                }
            }
        }

        item(key = "lines_header") {
            SectionHeader("Lines")
        }

        // The items call below emits nothing for an empty list, so this placeholder is the only
        // content under Lines; the bottom bar is hidden in the same case.
        if (po.lines.isEmpty()) {
            item(key = "no_lines") {
                Text(
                    text = "This purchase order has no lines.",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Line ids serve as keys, and LazyColumn throws on duplicate keys, so ids must be unique
        // within an order; a line with no entry in the receiving map shows 0, and only the line
        // whose id equals vm.highlight is outlined.
        items(po.lines, key = { it.id }) { line ->
            PoLineRow(
                line = line,
                now = vm.receiving[line.id] ?: 0,
                highlighted = vm.highlight == line.id,
                onQty = { vm.setQty(line.id, it) },
            )
        }
    }
}

/**
 * One PO line: item, what it expects, what is outstanding, and a stepper for
 * what you are receiving now.
 */
@Composable
private fun PoLineRow(
    line: PurchaseOrderLine,
    now: Int,
    highlighted: Boolean,
    onQty: (Int) -> Unit,
) {
    // When errorBorder yields null, the card keeps the default outlined border. Highlighting comes
    // from the view model's highlight.
    OutlinedCard(
        border = errorBorder(highlighted, MaterialTheme.colorScheme.primary)
            ?: CardDefaults.outlinedCardBorder(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("po_line_${line.id}"),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                line.item.name,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                line.item.sku,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // These three counts come from the loaded order and do not change as the stepper
            // moves; remaining is not reduced by what is being received now.
            Text(
                "Ordered ${line.qtyOrdered}, received ${line.qtyReceived}, remaining ${line.qtyRemaining}",
                style = MaterialTheme.typography.bodyMedium,
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Receiving now",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Each change goes back through onQty to vm.setQty, and the tags embed the line id
                // so tests can reach one line's stepper.
                QtyStepper(
                    value = now,
                    onChange = onQty,
                    tag = "po_line_qty_${line.id}",
                    incTag = "po_line_plus_${line.id}",
                    decTag = "po_line_minus_${line.id}",
                    label = "Qty",
                )
            }

            // Shown only when the quantity now strictly exceeds what remains, for example
            // remaining 3 with 5 now shows it while 3 now does not, and it is informational only
            // and does not disable submit.
            if (now > line.qtyRemaining) {
                Text(
                    "More than ordered. That's allowed.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
