/*
 * Fixed color passed to parseHexColor as the theme accent's fallback.
 */
package net.zenmelor.stock

import androidx.compose.ui.graphics.Color

val FallbackAccent: Color = Color(0xFF1D4ED8)
