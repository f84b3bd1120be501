package net.zenmelor.stock.batch

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.net.ApiJson
import net.zenmelor.core.stock.Item
import net.zenmelor.core.stock.MovementMode
import net.zenmelor.core.stock.StockLocation
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.ui.Fmt
import net.zenmelor.stock.ui.Loader
import net.zenmelor.stock.ui.StockViewModel
import net.zenmelor.stock.ui.UiEvent

/**
 * Builds a batch of stock movements, fills it from scans and posts it.
 * The draft batch and the scan field survive process death via [SavedStateHandle].
 */
class BatchViewModel(
    app: StockApplication,
    private val handle: SavedStateHandle,
) : StockViewModel(app) {

    var batch by mutableStateOf(restore())
        private set

    var posting by mutableStateOf(false)
        private set

    /** Validation errors keyed by field name. */
    var fieldErrors by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    var lineErrors by mutableStateOf<Map<Long, String>>(emptyMap())
        private set

    var formError by mutableStateOf<String?>(null)
        private set

    /** Message from the last successful posting. */
    var result by mutableStateOf<String?>(null)
        private set

    // ── Scan entry ───────────────────────────────────────────────────────────
    var code by mutableStateOf(handle.get<String>(KEY_CODE) ?: "")
        private set
    var scanning by mutableStateOf(false)
        private set
    var scanMessage by mutableStateOf<String?>(null)
        private set

    val locations = loader { api.locations() }

    private fun update(
        clearFields: Collection<String> = emptyList(),
        clearLine: Long? = null,
        transform: (Batch) -> Batch,
    ) {
        // Each change is serialised into the handle so the draft survives process death.
        batch = transform(batch)
        handle.set(
            KEY_BATCH,
            ApiJson.lenient.encodeToString(Batch.serializer(), batch),
        )
        if (clearFields.isNotEmpty()) fieldErrors = fieldErrors - clearFields.toSet()
        if (clearLine != null) lineErrors = lineErrors - clearLine
        formError = null
        result = null
    }

    // ── Lines ────────────────────────────────────────────────────────────────

    /** Adds [units] of [item] to the batch; announces it with an "Open batch" action unless [announce] is false. */
    fun add(item: Item, units: Int, announce: Boolean = true) {
        update(clearFields = listOf("lines"), clearLine = item.id) {
            BatchLogic.addUnits(
                it, item.id, item.sku, item.name, item.unit, item.photo, units,
            )
        }
        if (announce) {
            send(UiEvent("Added ${Fmt.units(units)} of ${item.name} to the batch.", openBatch = true))
        }
    }

    /** Switching mode clears the errors of the mode-scoped fields and all line errors. */
    fun setMode(key: String) = update(listOf("mode", "reason", "to_location_id")) { it.copy(mode = key) }
        .also { lineErrors = emptyMap() }

    fun setLocation(id: Long) = update(listOf("location_id", "to_location_id")) {
        it.copy(locationId = id)
    }

    fun setToLocation(id: Long) = update(listOf("to_location_id")) { it.copy(toLocationId = id) }

    /**
     * take() counts UTF-16 chars, so "x".repeat(50) becomes 40 chars.
     */
    fun setReference(v: String) = update(listOf("reference")) { it.copy(reference = v.take(BatchLogic.MAX_REFERENCE)) }

    fun setReason(v: String) = update(listOf("reason")) { it.copy(reason = v.take(BatchLogic.MAX_REASON)) }

    fun setQty(itemId: Long, qty: Int) = update(clearLine = itemId) { BatchLogic.setQty(it, itemId, qty) }

    fun setNegative(itemId: Long, negative: Boolean) = update(clearLine = itemId) {
        BatchLogic.setNegative(it, itemId, negative)
    }

    fun setCost(itemId: Long, text: String) = update(clearLine = itemId) {
        BatchLogic.setCost(it, itemId, text.take(12))
    }

    fun remove(itemId: Long) = update(clearLine = itemId) { BatchLogic.remove(it, itemId) }

    fun clearLines() {
        // Mode and location selections are kept, and only the entered content is dropped.
        update { it.copy(reference = "", reason = "", lines = emptyList()) }
        fieldErrors = emptyMap()
        lineErrors = emptyMap()
    }

    fun reset() {
        update { Batch() }
        fieldErrors = emptyMap()
        lineErrors = emptyMap()
        onCode("")
        scanMessage = null
        locations.clear()
    }

    /** Re-snap the selectors once reference data is known. */
    fun reconcile(modes: List<MovementMode>, locs: List<StockLocation>?) {
        val allowed = modes.filter { it.allowed }.map { it.key }
        var b = batch
        if (allowed.isNotEmpty() && b.mode !in allowed) b = b.copy(mode = allowed.first())
        if (locs != null && locs.isNotEmpty()) {
            val ids = locs.map { it.id }
            if (b.locationId !in ids) b = b.copy(locationId = ids.first())
            // The destination must differ from the source. With a single location no other id
            // exists, so toLocationId becomes null.
            if (b.toLocationId !in ids || b.toLocationId == b.locationId) {
                b = b.copy(toLocationId = ids.firstOrNull { it != b.locationId })
            }
        }
        // Writes only on a real change. Unlike update(), this keeps field errors, line errors,
        // formError and result.
        if (b != batch) {
            batch = b
            handle.set(KEY_BATCH, ApiJson.lenient.encodeToString(Batch.serializer(), b))
        }
    }

    // ── Scanning ─────────────────────────────────────────────────────────────

    /** Updates the entry text and clears the last scan message. */
    fun onCode(v: String) {
        code = v
        handle.set(KEY_CODE, v)
        scanMessage = null
    }

    /**
     * Resolve a code against the lookup API and add one pack of the matched
     * item to the batch.
     */
    fun scan(raw: String, typed: Boolean) {
        // Typed text is trimmed. Scanner input is used exactly as received.
        val c = if (typed) raw.trim() else raw
        // Ignores empty codes and allows one lookup at a time.
        if (c.isEmpty() || scanning) return
        // A scanned code is shown in the field while the lookup runs.
        if (!typed) onCode(c)
        scanning = true
        scanMessage = null
        viewModelScope.launch {
            try {
                val r = api.lookup(c)
                // announce is false because scanMessage already reports the addition, so no
                // event is sent.
                add(r.data, r.scan.packQty, announce = false)
                // Cleared for the next scan.
                onCode("")
                scanMessage = "Added ${Fmt.units(r.scan.packQty)} of ${r.data.name}."
            } catch (e: ApiException) {
                scanMessage = when (val err = e.error) {
                    is ApiError.NotFound -> err.message?.takeIf { it.isNotBlank() } ?: "No item matches $c."
                    is ApiError.Unauthorized -> null
                    else -> err.userMessage
                }
            } finally {
                scanning = false
            }
        }
    }

    // ── Posting ──────────────────────────────────────────────────────────────

    fun post() {
        // Guards against a second submit while a posting is in flight.
        if (posting) return
        result = null
        formError = null
        when (val built = BatchLogic.build(batch)) {
            is BuildResult.Invalid -> {
                fieldErrors = built.fieldErrors
                lineErrors = built.lineErrors
                // The generic hint is shown only when every error is on a line, since otherwise a
                // field already carries a message.
                if (built.lineErrors.isNotEmpty() && built.fieldErrors.isEmpty()) {
                    formError = "Check the highlighted lines."
                }
            }
            is BuildResult.Ok -> {
                // A submit clears the previous posting's errors.
                fieldErrors = emptyMap()
                lineErrors = emptyMap()
                posting = true
                viewModelScope.launch {
                    try {
                        val res = api.postMovements(built.request)
                        // Must run before result is set, because update() inside clearLines()
                        // resets result to null.
                        clearLines()
                        result = res.message
                        // A posting changes balances.
                        app.dataChanged()
                    } catch (e: ApiException) {
                        val err = e.error
                        // Line keys are resolved against the request that was sent, because the
                        // batch may have been edited since.
                        if (err is ApiError.Validation) {
                            applyValidation(err, built.request.lines.map { it.itemId })
                        } else if (err !is ApiError.Unauthorized) {
                            // An Unauthorized response leaves no form error.
                            formError = err.userMessage
                        }
                    } finally {
                        posting = false
                    }
                }
            }
        }
    }

    /**
     * An error naming an item is attached to that line. Otherwise `lines.N`
     * keys are mapped onto the sent lines, known keys onto their fields, and
     * the rest onto "lines"; if nothing can be placed, the form shows it.
     */
    private fun applyValidation(err: ApiError.Validation, sentItemIds: List<Long>) {
        // An error naming an item replaces all line errors and skips the errors map, leaving field
        // errors as they were.
        err.itemId?.let { itemId ->
            lineErrors = mapOf(itemId to err.userMessage)
            formError = err.userMessage
            return
        }
        val fields = mutableMapOf<String, String>()
        val lines = mutableMapOf<Long, String>()
        for ((key, value) in err.errors) {
            val message = value.firstOrNull() ?: continue
            // Takes the leading index of keys such as "lines.2.qty". The index points into the
            // lines that were sent, not the current batch, so "lines.2.qty" maps to
            // sentItemIds[2].
            val index = Regex("^lines\\.(\\d+)").find(key)?.groupValues?.get(1)?.toIntOrNull()
            // An index outside the sent lines falls through and is reported under the form-level
            // "lines" field.
            if (index != null && index in sentItemIds.indices) {
                // putIfAbsent keeps the first message per line, so later keys for the same line
                // never overwrite it.
                lines.putIfAbsent(sentItemIds[index], message)
            } else if (key in FIELDS) {
                fields.putIfAbsent(key, message)
            } else {
                fields.putIfAbsent("lines", message)
            }
        }
        fieldErrors = fields
        lineErrors = lines
        if (fields.isEmpty() && lines.isEmpty()) formError = err.userMessage
    }

    private fun restore(): Batch {
        val stored = handle.get<String>(KEY_BATCH) ?: return Batch()
        // A stored value that no longer decodes falls back to an empty batch instead of failing.
        return runCatching {
            ApiJson.lenient.decodeFromString(Batch.serializer(), stored)
        }.getOrDefault(Batch())
    }

    private companion object {
        const val KEY_BATCH = "batch"
        const val KEY_CODE = "batch_code"
        val FIELDS = setOf("mode", "location_id", "to_location_id", "reference", "reason", "lines")
    }
}
