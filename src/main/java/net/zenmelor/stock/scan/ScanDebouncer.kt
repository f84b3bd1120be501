package net.zenmelor.stock.scan

/**
 * Collapses a rapid stream of per-frame decodes of the *same* code into one emission.
 *
 * A code is re-emitted by the analyzer as long as it stays in frame, so without this a single held
 * scan would look up repeatedly.
 *
 * The window is keyed off the last time *this code* was seen, not off the last emission, so a
 * code reported every frame stays suppressed for as long as it remains in view. A deliberate
 * re-scan after looking away still comes through, because the gap has elapsed.
 */
class ScanDebouncer(private val windowMs: Long = 2_000) {
    private var lastCode: String? = null
    private var lastAt = 0L

    /** Whether [code], observed at [nowMs], should be acted on. Recording it either way. */
    @Synchronized
    fun accept(code: String, nowMs: Long): Boolean {
        // With a 2000 ms window, the same code at 0, 1500 and 3000 is accepted only at 0, since
        // each sighting resets lastAt; a different code always passes.
        val suppressed = code == lastCode && nowMs - lastAt < windowMs
        lastCode = code
        lastAt = nowMs
        return !suppressed
    }

    /**
     * Slides the suppression window for the code currently being tracked, without emitting.
     */
    @Synchronized
    fun refresh(nowMs: Long) {
        // Before the first accept there is no window to slide.
        if (lastCode != null) lastAt = nowMs
    }
}
