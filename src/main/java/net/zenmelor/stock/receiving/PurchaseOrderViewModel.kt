package net.zenmelor.stock.receiving

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.net.ApiJson
import net.zenmelor.core.stock.PurchaseOrderDetail
import net.zenmelor.core.stock.PurchaseOrderLine
import net.zenmelor.core.stock.ReceiveLine
import net.zenmelor.stock.PoRoute
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.ui.Fmt
import net.zenmelor.stock.ui.LoadMode
import net.zenmelor.stock.ui.Loader
import net.zenmelor.stock.ui.StockViewModel

/**
 * One purchase order and the quantities being received against it.
 *
 * The receiving figures and the code field are kept in the [SavedStateHandle], so they
 * come back after the process is recreated.
 */
class PurchaseOrderViewModel(
    app: StockApplication,
    private val handle: SavedStateHandle,
) : StockViewModel(app) {

    /**
     * The order id comes from the navigation route held in the handle.
     */
    val id = handle.toRoute<PoRoute>().id

    val po: Loader<PurchaseOrderDetail> = loader { api.purchaseOrder(id) }

    /** Units arriving on each line, by line id. Persisted — see [saveQty]. */
    var receiving by mutableStateOf(restoreQty())
        private set

    /** The last unmatched scan or typed code. Persisted in the handle. */
    var code by mutableStateOf(handle.get<String>(KEY_CODE) ?: "")
        private set

    /** What the last scan did, or why it did nothing. */
    var scanMessage by mutableStateOf<String?>(null)
        private set

    /** The line to bring on screen: the last one scanned. */
    var highlight by mutableStateOf<Long?>(null)
        private set

    var submitting by mutableStateOf(false)
        private set

    var formError by mutableStateOf<String?>(null)
        private set

    /** The outcome of the last submission, or null. */
    var result by mutableStateOf<String?>(null)
        private set

    init {
        po.load()
    }

    fun refresh() = po.load(LoadMode.Refresh)

    override fun onDataChanged() = po.load(LoadMode.Quiet)

    fun onCode(v: String) {
        code = v
        handle[KEY_CODE] = v
        scanMessage = null
    }

    /**
     * Sets how many units of line [lineId] are arriving, never below zero, and clears
     * the last error and result.
     */
    fun setQty(lineId: Long, qty: Int) {
        // Merges into the existing figures. A zero entry stays in the map and is dropped only at
        // submit.
        saveQty(receiving + (lineId to qty.coerceAtLeast(0)))
        formError = null
        result = null
    }

    /**
     * Replaces the receiving figures with each line's outstanding remainder, leaving out
     * lines with nothing outstanding.
     */
    fun receiveAll(lines: List<PurchaseOrderLine>) {
        // Replaces rather than merges, so figures on lines with nothing outstanding are discarded.
        saveQty(
            lines
                .filter { line -> line.qtyRemaining > 0 }
                .associate { line -> line.id to line.qtyRemaining },
        )
        formError = null
        result = null
    }

    /**
     * Adds the matched pack quantity onto whatever is already being received on the line
     * that [raw] identifies.
     *
     * [typed] is true for hand-entered codes, which are trimmed; scanned ones are used as
     * read.
     */
    fun scan(raw: String, typed: Boolean) {
        // Does nothing until the order has loaded.
        val lines = po.state.value.value?.lines ?: return
        val value = if (typed) raw.trim() else raw
        // A blank code, or a whitespace-only one when typed, is ignored.
        if (value.isEmpty()) return

        val match = PoMatching.match(lines, value, receiving)
        if (match == null) {
            highlight = null
            // onCode clears scanMessage, so the message is set after it. The unmatched code stays
            // in the field so it can be corrected.
            onCode(value)
            scanMessage = "No line on this order matches $value."
            return
        }

        // Adds rather than replaces: with 2 already entered and a pack of 6, the line goes to 8.
        val current = receiving[match.lineId] ?: 0
        setQty(match.lineId, current + match.packQty)
        highlight = match.lineId

        val name = lines.first { it.id == match.lineId }.item.name
        // A match empties the code field, in the handle too, before the message is set, since
        // onCode would clear it.
        onCode("")
        scanMessage = "Added ${Fmt.units(match.packQty)} to $name."
    }

    /** Books every line with a positive figure against the purchase order. */
    fun submit() {
        // Ignores repeat calls while a submission is in flight.
        if (submitting) return

        val lines = receiving
            .filterValues { qty -> qty > 0 }
            .map { (lineId, qty) -> ReceiveLine(lineId, qty) }
        // Figures that are all zero count as nothing entered.
        if (lines.isEmpty()) {
            formError = "Enter how many arrived on at least one line."
            return
        }

        submitting = true
        formError = null
        result = null

        viewModelScope.launch {
            try {
                val response = api.receive(id, lines)
                // Cleared only on success, so a failed submission keeps the entry.
                saveQty(emptyMap())
                highlight = null
                result = response.message
                app.dataChanged()
            } catch (failure: ApiException) {
                // An unauthorized failure sets no form error.
                if (failure.error !is ApiError.Unauthorized) {
                    formError = failure.error.userMessage
                }
            } finally {
                submitting = false
            }
        }
    }

    /**
     * Sets the figures and writes them to the [handle] as JSON, keyed by the line id as
     * a string.
     */
    private fun saveQty(figures: Map<Long, Int>) {
        receiving = figures
        handle[KEY_QTY] = ApiJson.lenient.encodeToString(
            QTY,
            figures.mapKeys { (lineId, _) -> lineId.toString() },
        )
    }

    /** The figures saved in the [handle], or none if absent or unreadable. */
    private fun restoreQty(): Map<Long, Int> =
        handle.get<String>(KEY_QTY)
            ?.let { json ->
                runCatching {
                    // A key that is not a whole number makes toLong throw; runCatching turns that
                    // into no figures at all.
                    ApiJson.lenient.decodeFromString(QTY, json)
                        .mapKeys { (key, _) -> key.toLong() }
                }.getOrNull()
            }
            .orEmpty()

    private companion object {
        const val KEY_CODE = "code"
        const val KEY_QTY = "receiving"

        val QTY: KSerializer<Map<String, Int>> = MapSerializer(String.serializer(), Int.serializer())
    }
}
