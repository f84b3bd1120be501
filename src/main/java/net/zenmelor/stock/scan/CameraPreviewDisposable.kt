/*
 * Releases the camera preview effect's resources when it leaves composition: dispose detaches the
 * lifecycle observer, passes the analysis and preview references with the provider to
 * cameraPreviewUnbind, then closes the barcode scanner and shuts the executor down.
 */
package net.zenmelor.stock.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

class CameraPreviewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scanner: BarcodeScanner,
    private val executor: ExecutorService,
    private val analysis: Ref.ObjectRef<ImageAnalysis?>,
    private val preview: Ref.ObjectRef<*>,
    private val scope: DisposableEffectScope,
    private val provider: ProcessCameraProvider,
) : DisposableEffectResult {
    /**
     * The steps run in this order on each call; shutdown lets tasks already handed to the executor
     * finish but accepts no new ones.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        cameraPreviewUnbind(analysis, preview, scope, provider)
        scanner.close()
        executor.shutdown()
    }
}
