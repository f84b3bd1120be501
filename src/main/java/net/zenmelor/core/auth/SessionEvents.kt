package net.zenmelor.core.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Emits when the server refuses a sent token (401), so the app can return to sign-in. */
object SessionEvents {
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    internal fun sessionEnded() {
        _events.tryEmit(Unit)
    }
}
