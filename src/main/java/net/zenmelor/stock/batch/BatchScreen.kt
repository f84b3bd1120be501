package net.zenmelor.stock.batch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.zenmelor.core.stock.StockLocation
import net.zenmelor.stock.SessionViewModel
import net.zenmelor.stock.StockNav
import net.zenmelor.stock.scan.ScannerPanel
import net.zenmelor.stock.ui.DetailScaffold
import net.zenmelor.stock.ui.Notice
import net.zenmelor.stock.ui.QtyStepper
import net.zenmelor.stock.ui.SectionHeader
import net.zenmelor.stock.ui.errorBorder
import net.zenmelor.stock.ui.keyboardAware

/**
 * The batch: mode, locations, reference and reason, the lines (filled by scanning), and Post.
 * The batch view model's events are collected once, in StockRoot.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BatchScreen(nav: StockNav, batch: BatchViewModel, session: SessionViewModel) {
    val locState by batch.locations.state.collectAsStateWithLifecycle()
    val locations = locState.value
    val modes = session.me?.modes
    LaunchedEffect(Unit) { if (locations == null) batch.locations.load() }
    // Snaps mode, location and destination to what this staff member and company have.
    LaunchedEffect(modes, locations) {
        if (modes != null && locations != null) batch.reconcile(modes, locations)
    }
    val b = batch.batch
    val errors = batch.fieldErrors

    DetailScaffold(
        title = "Batch",
        onBack = nav::back,
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(
                    Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    OutlinedButton(
                        onClick = batch::clearLines,
                        enabled = !batch.posting,
                        modifier = Modifier.weight(1f).height(52.dp).testTag("batch_clear"),
                    ) { Text("Clear") }
                    Button(
                        onClick = batch::post,
                        enabled = !batch.posting && b.lines.isNotEmpty(),
                        modifier = Modifier.weight(1f).height(52.dp).testTag("batch_post"),
                    ) {
                        if (batch.posting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("Post")
                        }
                    }
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).keyboardAware(padding).testTag("batch_list"),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item(key = "mode") {
                SectionHeader("What are you doing?")
                FlowRow(
                    Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    modes.orEmpty().filter { it.allowed }.forEach { m ->
                        FilterChip(
                            selected = b.mode == m.key,
                            onClick = { batch.setMode(m.key) },
                            label = { Text(m.label) },
                            modifier = Modifier.testTag("batch_mode_${m.key}"),
                        )
                    }
                }
                FieldError(errors[BatchLogic.FIELD_MODE])
            }
            item(key = "fields") {
                Column(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    locState.error?.let {
                        Notice(it.userMessage, isError = true)
                        TextButton(onClick = { batch.locations.load() }) { Text("Retry") }
                    }
                    LocationPicker(
                        if (b.mode == Modes.TRANSFER) "From" else "Location", b.locationId,
                        locations.orEmpty(), "batch_location", errors[BatchLogic.FIELD_LOCATION],
                        batch::setLocation,
                    )
                    if (b.mode == Modes.TRANSFER) {
                        LocationPicker(
                            "To", b.toLocationId, locations.orEmpty(), "batch_to_location",
                            errors[BatchLogic.FIELD_TO_LOCATION], batch::setToLocation,
                        )
                    }
                    TextInput("Reference (optional)", b.reference, batch::setReference, "batch_reference", errors[BatchLogic.FIELD_REFERENCE])
                    TextInput(
                        if (b.mode == Modes.ADJUST) "Reason" else "Reason (optional)",
                        b.reason, batch::setReason, "batch_reason", errors[BatchLogic.FIELD_REASON],
                    )
                }
            }
            item(key = "scanner") {
                SectionHeader("Scan items")
                ScannerPanel(
                    code = batch.code,
                    onCodeChange = batch::onCode,
                    onSubmit = batch::scan,
                    busy = batch.scanning,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    buttonLabel = "Add",
                    cameraInitiallyShown = false,
                    cameraToggle = true,
                )
                batch.scanMessage?.let {
                    Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
            item(key = "lines_header") {
                SectionHeader("Lines")
                if (b.lines.isEmpty()) {
                    Text(
                        "Scan or look up items to add them to the batch.",
                        Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                FieldError(errors[BatchLogic.FIELD_LINES])
            }
            items(b.lines, key = { it.itemId }) { line -> LineCard(batch, line, b.mode) }
            item(key = "notices") {
                Column(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    batch.formError?.let { Notice(it, isError = true, modifier = Modifier.testTag("batch_error")) }
                    batch.result?.let { Notice(it, modifier = Modifier.testTag("batch_result")) }
                }
            }
        }
    }
}

/** One line: item, quantity, the mode's extras (negative for adjust, cost for receive), Remove. */
@Composable
private fun LineCard(batch: BatchViewModel, line: BatchLine, mode: String?) {
    val error = batch.lineErrors[line.itemId]
    val id = line.itemId
    OutlinedCard(
        border = errorBorder(error != null, MaterialTheme.colorScheme.error) ?: CardDefaults.outlinedCardBorder(),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("batch_line_$id"),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(line.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(line.sku, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QtyStepper(
                    value = line.qty,
                    onChange = { batch.setQty(id, it) },
                    tag = "batch_qty_$id",
                    incTag = "batch_plus_$id",
                    decTag = "batch_minus_$id",
                    label = "Qty",
                )
                TextButton(onClick = { batch.remove(id) }, modifier = Modifier.testTag("batch_remove_$id")) { Text("Remove") }
            }
            if (mode == Modes.ADJUST) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = line.negative,
                        onCheckedChange = { batch.setNegative(id, it) },
                        modifier = Modifier.testTag("batch_negative_$id"),
                    )
                    Text("Negative (take stock off)")
                }
            }
            if (mode == Modes.RECEIVE) {
                OutlinedTextField(
                    value = line.cost,
                    onValueChange = { batch.setCost(id, it) },
                    label = { Text("Unit cost (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("batch_cost_$id"),
                )
            }
            FieldError(error, Modifier.testTag("batch_line_error_$id"))
        }
    }
}

/** A location chooser: the chosen name on a button, the locations in a menu. */
@Composable
private fun LocationPicker(
    label: String,
    selected: Long?,
    locations: List<StockLocation>,
    tag: String,
    error: String?,
    onPick: (Long) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box {
            OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth().testTag(tag)) {
                Text(locations.firstOrNull { it.id == selected }?.name ?: "Choose a location")
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                locations.forEach { loc ->
                    DropdownMenuItem(
                        text = { Text(loc.name) },
                        onClick = { open = false; onPick(loc.id) },
                        modifier = Modifier.testTag("location_${loc.id}"),
                    )
                }
            }
        }
        FieldError(error, Modifier)
    }
}

@Composable
private fun TextInput(label: String, value: String, onChange: (String) -> Unit, tag: String, error: String?) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = if (error != null) { { Text(error) } } else null,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

@Composable
private fun FieldError(text: String?, modifier: Modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
    text?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = modifier) }
}
