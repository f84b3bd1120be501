package net.zenmelor.stock.scan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.net.ApiJson
import net.zenmelor.core.stock.LookupResponse
import net.zenmelor.stock.StockApplication
import net.zenmelor.stock.ui.StockViewModel

class ScanViewModel(app: StockApplication, private val handle: SavedStateHandle) : StockViewModel(app) {

    /** The current code, saved so it survives being backgrounded. */
    var code by mutableStateOf(handle.get<String>(KEY_CODE).orEmpty())
        private set

    /** True while a lookup is running. */
    var busy by mutableStateOf(false)
        private set

    var result by mutableStateOf(
        handle.get<String>(KEY_RESULT)?.let {
            // A saved result that fails to decode is dropped instead of failing restoration.
            runCatching { ApiJson.lenient.decodeFromString(LookupResponse.serializer(), it) }.getOrNull()
        },
    )
        private set

    var message by mutableStateOf(handle.get<String>(KEY_MESSAGE))
        private set

    fun onCode(value: String) {
        code = value
        handle.set(KEY_CODE, value)
    }

    fun lookup(raw: String, typed: Boolean) {
        // Only typed input is trimmed; scanned values pass as reported.
        val value = if (typed) raw.trim() else raw
        // One lookup at a time: calls while busy, or with empty input, are ignored.
        if (value.isEmpty() || busy) return
        // A scanned code is put into the code box; a typed one is already there.
        if (!typed) onCode(value)

        // Set before launching, so a second call arriving in the meantime is rejected.
        busy = true
        // Clear any earlier miss or error.
        storeMessage(null)
        viewModelScope.launch {
            try {
                storeResult(api.lookup(value))
            } catch (e: ApiException) {
                when (val error = e.error) {
                    is ApiError.NotFound -> {
                        // A miss clears the earlier result so its item isn't shown against the new
                        // code.
                        storeResult(null)
                        storeMessage(error.message?.takeIf { it.isNotBlank() } ?: "No item matches $value.")
                    }
                    is ApiError.Unauthorized -> Unit // shows no message
                    else -> storeMessage(error.userMessage)
                }
            } finally {
                // In finally so any exception, not only ApiException, still clears busy.
                busy = false
            }
        }
    }

    private fun storeResult(value: LookupResponse?) {
        result = value
        // Kept as JSON text so it restores through the same decoder used at startup.
        handle.set(KEY_RESULT, value?.let { ApiJson.lenient.encodeToString(LookupResponse.serializer(), it) })
    }

    private fun storeMessage(value: String?) {
        message = value
        handle.set(KEY_MESSAGE, value)
    }

    override fun onDataChanged() {
        val current = result ?: return
        // Best effort: the result sheet already has a meaningful state before this lands.
        viewModelScope.launch {
            try {
                // Only the item is refetched, by the shown result's id; copy keeps the rest of the
                // response. A lookup that landed meanwhile is newer and stays.
                val item = api.item(current.data.id).toItem()
                if (result === current) storeResult(current.copy(item))
            } catch (_: ApiException) {
                // Keep the current sheet rather than dropping the scan on a transient failure.
            }
        }
    }

    private companion object {
        const val KEY_CODE = "code"
        const val KEY_RESULT = "result"
        const val KEY_MESSAGE = "message"
    }
}
