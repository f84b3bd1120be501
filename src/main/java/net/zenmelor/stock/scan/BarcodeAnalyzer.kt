package net.zenmelor.stock.scan

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Forwards frames to ML Kit, hands the first readable value to [onCode], and always closes the
 * frame so the camera pipeline keeps flowing — even while [paused] or when ML Kit errors out.
 */
internal class BarcodeAnalyzer(
    private val scanner: BarcodeScanner,
    private val paused: AtomicBoolean,
    private val onCode: (String) -> Unit,
) : ImageAnalysis.Analyzer {

    @OptIn(markerClass = [ExperimentalGetImage::class])
    override fun analyze(image: ImageProxy) {
        val media = image.image
        // A paused or imageless frame is still closed; an ImageProxy left open stalls further
        // analysis.
        if (paused.get() || media == null) {
            image.close()
            return
        }
        // The frame closes on completion, not success, so a failed decode still releases it; only
        // the first non-blank value is reported.
        scanner.process(InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees))
            .addOnSuccessListener { barcodes ->
                barcodes.firstNotNullOfOrNull { it.rawValue?.takeIf(String::isNotBlank) }
                    ?.let(onCode)
            }
            .addOnCompleteListener { image.close() }
    }
}
