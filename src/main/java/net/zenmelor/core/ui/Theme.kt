package net.zenmelor.core.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Material 3 light theme with [primary] (the company accent) as its primary colour. */
@Composable
fun RiftTheme(primary: Color, content: @Composable () -> Unit) {
    val onPrimary = if (primary.luminance() > 0.5f) Color.Black else Color.White
    MaterialTheme(colorScheme = lightColorScheme(primary = primary, onPrimary = onPrimary), content = content)
}

/** Parses "#RRGGBB" or "#AARRGGBB"; anything else gives [fallback]. */
fun parseHexColor(text: String?, fallback: Color): Color {
    val hex = text?.trim()?.removePrefix("#") ?: return fallback
    if (!hex.matches(Regex("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))) return fallback
    val value = hex.toLong(16)
    return Color(if (hex.length == 6) value or 0xFF000000 else value)
}
