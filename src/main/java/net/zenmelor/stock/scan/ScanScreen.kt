package net.zenmelor.stock.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.StockNav
import net.zenmelor.stock.batch.BatchViewModel
import net.zenmelor.stock.ui.CollectEvents
import net.zenmelor.stock.ui.Fmt
import net.zenmelor.stock.ui.ItemCard
import net.zenmelor.stock.ui.MutedLine
import net.zenmelor.stock.ui.Notice

/**
 * The Scan tab: look up a typed or scanned code, then add one scan's worth of the item to the
 * batch or open the item.
 */
@Composable
fun ScanScreen(nav: StockNav, batch: BatchViewModel) {
    val vm: ScanViewModel = viewModel(factory = viewModelFactory {
        initializer {
            ScanViewModel(
                this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as StockApplication,
                createSavedStateHandle(),
            )
        }
    })
    CollectEvents(vm)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScannerPanel(
            code = vm.code,
            onCodeChange = vm::onCode,
            onSubmit = vm::lookup,
            busy = vm.busy,
            cameraToggle = true,
        )
        vm.message?.let { Notice(it, isError = true, modifier = Modifier.testTag("scan_message")) }
        vm.result?.let { result ->
            val item = result.data
            Column(Modifier.testTag("scan_result"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ItemCard(item)
                // The matched code's pack size: a case code adds the whole case.
                MutedLine("One scan adds ${Fmt.units(result.scan.packQty, item.unit)}")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { batch.add(item, result.scan.packQty) },
                        modifier = Modifier.testTag("scan_add"),
                    ) { Text("Add to batch") }
                    OutlinedButton(
                        onClick = { nav.item(item.id) },
                        modifier = Modifier.testTag("scan_open_item"),
                    ) { Text("Open item") }
                }
            }
        }
    }
}
