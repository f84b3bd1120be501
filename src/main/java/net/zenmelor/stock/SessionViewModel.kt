package net.zenmelor.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import net.zenmelor.core.auth.SessionEvents
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.net.ApiJson
import net.zenmelor.core.stock.StockMe

/** Owns the signed-in identity and reports when the session ends. */
class SessionViewModel(private val app: StockApplication) : ViewModel() {

    /** Why the session left a signed-in state. */
    enum class Exit { SignedOut, Expired }

    var me: StockMe? by mutableStateOf(readCachedMe())
        private set

    var meError: ApiError? by mutableStateOf(null)
        private set

    /** True when the stored session was established through the demo account. */
    var demoSignIn: Boolean by mutableStateOf(app.tokens.getExtra(KEY_DEMO) == "1")
        private set

    /** Set while a sign-out is running, so session events arriving meanwhile are not
     * taken as an expired session. */
    var signingOut by mutableStateOf(false)
        private set

    /**
     * Buffered so an exit sent with trySend waits until the UI collects it. receiveAsFlow gives
     * each exit to one collector only.
     */
    private val _exits = Channel<Exit>(Channel.BUFFERED)
    val exits: Flow<Exit> = _exits.receiveAsFlow()

    init {
        // A stored session: the cached identity shows at once, /me confirms it.
        if (app.token() != null) refreshMe()

        viewModelScope.launch {
            SessionEvents.events.collect {
                // A missing token means the session is already cleared, so a later event does not
                // send a second exit.
                if (!signingOut && app.token() != null) {
                    forget()
                    _exits.trySend(Exit.Expired)
                }
            }
        }
    }

    val companyName: String? get() = me?.company?.name

    val accent: String? get() = me?.company?.accent

    /** The server's answer when known, otherwise how the session was signed in. */
    val demo: Boolean get() = me?.demo ?: demoSignIn

    /** Records how the session was signed in and reloads the identity. */
    fun onSignedIn(viaDemo: Boolean) {
        demoSignIn = viaDemo
        app.tokens.setExtra(KEY_DEMO, if (viaDemo) "1" else "0")
        // Cleared so the previous identity is not shown while /me for the new session is pending.
        me = null
        refreshMe()
    }

    fun refreshMe() {
        meError = null
        viewModelScope.launch {
            try {
                val fresh = app.api.me()
                me = fresh
                // Cached so the next launch can show the identity before /me answers.
                app.tokens.setExtra(KEY_ME, ApiJson.lenient.encodeToString(StockMe.serializer(), fresh))
            } catch (e: ApiException) {
                // An unauthorized answer is not shown as an error.
                if (e.error !is ApiError.Unauthorized) meError = e.error
            }
        }
    }

    /** Ends the session on the device and asks the server to revoke the token. */
    fun signOut() {
        // A repeated request while one is running is ignored.
        if (signingOut) return
        signingOut = true
        viewModelScope.launch {
            // A failed logout call still signs out locally.
            try { app.api.logout() } catch (_: ApiException) {}
            // The token is cleared before signingOut drops, so events arriving afterwards find no
            // token and are ignored.
            forget()
            signingOut = false
            _exits.trySend(Exit.SignedOut)
        }
    }

    internal fun forget() {
        app.clearSession()
        me = null
        meError = null
        demoSignIn = false
    }

    private fun readCachedMe(): StockMe? {
        val raw = app.tokens.getExtra(KEY_ME) ?: return null
        // A cached value that no longer decodes yields null instead of failing; refreshMe replaces
        // it.
        return runCatching { ApiJson.lenient.decodeFromString(StockMe.serializer(), raw) }
            .getOrNull()
    }

    private companion object {
        const val KEY_ME = "me"
        const val KEY_DEMO = "demo"
    }
}
