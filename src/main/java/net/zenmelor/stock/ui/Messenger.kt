/*
 * Shows one message at a time through a Compose snackbar host, launching each display in the given
 * scope. Messages with an action stay up longer and run onAction only when the user taps it.
 */
package net.zenmelor.stock.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The app's one toast channel: a snackbar; replace, don't queue. */
class Messenger(
    private val host: SnackbarHostState,
    private val scope: CoroutineScope,
) {
    fun show(
        text: String,
        action: String? = null,
        onAction: (() -> Unit)? = null,
    ) {
        scope.launch {
            // Dismissing the current snackbar first makes a new message replace it instead of
            // waiting behind it.
            host.currentSnackbarData?.dismiss()
            val result =
                host.showSnackbar(
                    message = text,
                    actionLabel = action,
                    duration = if (action != null) SnackbarDuration.Long else SnackbarDuration.Short,
                )
            if (result == SnackbarResult.ActionPerformed) onAction?.invoke()
        }
    }
}
