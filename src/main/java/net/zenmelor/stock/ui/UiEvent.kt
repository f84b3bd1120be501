package net.zenmelor.stock.ui

/** A one-shot UI event. */
data class UiEvent(val text: String, val openBatch: Boolean = false)
