package net.zenmelor.stock.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp

/** The app's snackbar channel, provided by StockRoot. */
val LocalMessenger: ProvidableCompositionLocal<Messenger> =
    staticCompositionLocalOf { error("No Messenger provided") }

/** Opens the batch screen, provided by StockRoot. */
val LocalOpenBatch: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }

/** The root scaffold's padding (top bar, tabs), provided by StockRoot. */
val LocalRootPadding: ProvidableCompositionLocal<PaddingValues> =
    staticCompositionLocalOf { PaddingValues(0.dp) }

/** Shows [vm]'s one-shot events as snackbars while this is composed. */
@Composable
fun CollectEvents(vm: StockViewModel) {
    val messenger = LocalMessenger.current
    val openBatch = LocalOpenBatch.current
    LaunchedEffect(vm, messenger, openBatch) {
        vm.events.collect(UiEventCollector(messenger, openBatch))
    }
}

/** Test tags serve as resource ids (for UI Automator and friends). */
fun Modifier.tagsAsIds(): Modifier = semantics { testTagsAsResourceId = true }

/** Pads for the keyboard, less what [padding] (a scaffold's) already covers. */
fun Modifier.keyboardAware(padding: PaddingValues): Modifier = consumeWindowInsets(padding).imePadding()

/** A 2 dp border in [color] when [flag], else null (the caller's default border). */
fun errorBorder(flag: Boolean, color: Color): BorderStroke? = if (flag) BorderStroke(2.dp, color) else null

/** The colour of stock coming in (positive movements). */
val inColor: Color = Color(0xFF15803D)
