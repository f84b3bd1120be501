package net.zenmelor.stock.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each [UiEvent] as a snackbar through [messenger], with an "Open batch"
 * action when the event asks for one.
 */
class UiEventCollector(
    private val messenger: Messenger,
    private val openBatch: () -> Unit,
) : FlowCollector<UiEvent> {
    override suspend fun emit(value: UiEvent) {
        // Only flagged events get the action button, which also makes Messenger use the long
        // snackbar duration.
        if (value.openBatch) {
            messenger.show(value.text, "Open batch", openBatch)
        } else {
            messenger.show(value.text)
        }
    }
}
