/*
 * Builds the activity's Compose content: it turns on edge-to-edge drawing and gets a
 * SessionViewModel and a BatchViewModel through factories that read the StockApplication from the
 * creation extras. It then takes the theme's primary color from the session accent and renders
 * StockRoot inside RiftTheme.
 */
package net.zenmelor.stock

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.createSavedStateHandle
import net.zenmelor.core.ui.RiftTheme
import net.zenmelor.core.ui.parseHexColor
import net.zenmelor.stock.batch.BatchViewModel

class MainActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // The cast throws ClassCastException unless the manifest's application class is
    // StockApplication.
    val app = application as StockApplication
    setContent {
      val session: SessionViewModel =
          viewModel(factory = viewModelFactory {
            // This runs only when the activity's ViewModelStore has no instance yet, so a
            // configuration change reuses the existing one.
            initializer {
              val application =
                  this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as StockApplication
              SessionViewModel(application)
            }
          })
      val batchViewModel: BatchViewModel =
          viewModel(factory = viewModelFactory {
            initializer {
              val application =
                  this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as StockApplication
              // createSavedStateHandle needs the saved-state extras that ComponentActivity
              // supplies by default.
              BatchViewModel(application, createSavedStateHandle())
            }
          })

      // Seed color from the session, with a fallback when it can't be parsed.
      val accent = parseHexColor(session.accent, FallbackAccent)

      RiftTheme(primary = accent) { StockRoot(app, session, batchViewModel) }
    }
  }
}
