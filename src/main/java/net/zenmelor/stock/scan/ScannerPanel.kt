/*
 * A Compose panel that takes a code, either typed or read by the camera, and hands it to the
 * caller through one submit callback. The caller owns the code text and the busy flag. The panel
 * itself holds only whether the live camera is shown. Typed codes pass through a local guard
 * before onSubmit, while camera reads go to onSubmit directly with the flag false. The field's
 * trailing icon switches between clearing the text and toggling the camera.
 */
package net.zenmelor.stock.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Code lookup panel: a code field, a lookup button, and an optional live
 * CameraScanner whose reads are submitted directly.
 *
 * [onSubmit] receives the code and `true` when it was typed, `false` when
 * it came from the camera.
 */
@Composable
fun ScannerPanel(
    code: String,
    onCodeChange: (String) -> Unit,
    onSubmit: (String, Boolean) -> Unit,
    busy: Boolean,
    modifier: Modifier = Modifier,
    buttonLabel: String = "Look up",
    /** Camera height. */
    cameraHeight: Dp = 260.dp,
    /** Start with the live camera shown. */
    cameraInitiallyShown: Boolean = true,
    /** Show a camera icon in the code field to toggle the live scanner. */
    cameraToggle: Boolean = false,
) {
    // The focus manager is captured here so that submit can drop focus from the field, which
    // dismisses the keyboard, before handing the code off.
    val focus = LocalFocusManager.current

    // rememberSaveable keeps the camera visibility across recreation, so cameraInitiallyShown only
    // seeds the first value and later changes to that parameter are ignored.
    var showCamera by rememberSaveable { mutableStateOf(cameraInitiallyShown) }

    // Both the keyboard Search action and the button call this, so they share one guard. A blank
    // code such as "   ", or any press while busy, does nothing. The button also disables itself,
    // but the keyboard action depends on this check alone.
    fun submit() {
        if (code.isNotBlank() && !busy) {
            focus.clearFocus()
            onSubmit(code, true)
        }
    }

    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,

    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onValueChange removes newlines before cutting the text to 64 characters, so newlines
            // never count toward the limit. For example, a pasted 70-character line is reduced to
            // its first 64 characters.
            OutlinedTextField(
                value = code,
                onValueChange = { onCodeChange(it.replace("\n", "").take(64)) },
                singleLine = true,
                label = { Text("Code") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Search,
                    capitalization = KeyboardCapitalization.Characters,
                ),
                keyboardActions = KeyboardActions(onSearch = { submit() }),
                trailingIcon = {
                    if (code.isNotEmpty()) {
                        // While the field holds any text, the clear button takes this slot, so the
                        // camera toggle can only be reached when the field is empty.
                        IconButton(
                            onClick = { onCodeChange("") },
                            modifier = Modifier.testTag("clear_code")
                        ) {
                            Icon(Icons.Outlined.Clear, "Clear")
                        }
                    } else if (cameraToggle) {
                        IconButton(
                            onClick = { showCamera = !showCamera },
                            modifier = Modifier.testTag("camera_toggle")
                        ) {
                            Icon(Icons.Outlined.PhotoCamera,
                                if (showCamera) "Hide camera" else "Show camera")
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("code_field"),
            )
            // The button uses the same condition as submit for enabled, and while busy it shows a
            // 20dp spinner in place of its label.
            Button(
                onClick = ::submit, enabled = code.isNotBlank() && !busy,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .height(56.dp)
                    .testTag("lookup"),
            ) {
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp), strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Text(buttonLabel)
                }
            }
        }
        // Camera reads skip submit's blank and busy check, and each read reaches onSubmit without
        // touching the field's text.
        if (showCamera) {
            CameraScanner(
                busy,
                // a camera read is submitted as-is, marked as not typed
                onScan = { onSubmit(it, false) },
                height = cameraHeight,
            )
        }
    }
}
