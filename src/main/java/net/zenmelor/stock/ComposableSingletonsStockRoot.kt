package net.zenmelor.stock

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Hoisted composable lambdas.
 *
 * These captureless composable lambdas live here as a singleton.
 */
internal object ComposableSingletonsStockRoot {

  //region Top-app-bar menu button
  val menuButtonLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.MoreVert, contentDescription = "Menu")
  }
  //endregion

  //region Demo-banner text
  val demoBannerLambda: @Composable () -> Unit = {
    Text(
        text =
            "Demo account. Data resets every hour.",
        modifier = Modifier
            .padding(
                horizontal = 16.dp,
                vertical = 8.dp,
            ),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.bodyMedium,
    )
  }
  //endregion
}
