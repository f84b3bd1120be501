package net.zenmelor.stock.scan

/**
 * Whether the camera permission has been denied.
 *
 * Process-scoped rather than saved in state, so it outlives the scanner screen being destroyed
 * and recreated.
 */
internal object CameraChoice {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile
    var denied: Boolean = false
}
