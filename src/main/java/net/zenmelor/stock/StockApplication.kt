package net.zenmelor.stock

import android.app.Application
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.zenmelor.core.auth.TokenStore
import net.zenmelor.core.net.ApiClient
import net.zenmelor.core.stock.StockApi

class StockApplication : Application() {

    lateinit var tokens: TokenStore
        private set

    lateinit var api: StockApi
        private set

    // The token is cached in memory after the first read.
    @Volatile private var cachedToken: String? = null
    /**
     * Kept apart from cachedToken because null is also a loaded value (no token). Without it,
     * every call would reread the store while signed out.
     */
    @Volatile private var tokenLoaded = false

    override fun onCreate() {
        super.onCreate()
        tokens = TokenStore(this, "stock")
        api = StockApi(
            ApiClient(
                System.getProperty("stock.baseUrl") ?: "https://inventory.example/inventory/api/v1",
                { token() },
            ),
        )
    }

    fun token(): String? {
        if (!tokenLoaded) {
            cachedToken = tokens.get()
            tokenLoaded = true
        }
        return cachedToken
    }

    /** Persists the token and refreshes the in-memory copy. */
    fun saveToken(token: String) {
        tokens.set(token)
        cachedToken = token
        tokenLoaded = true
    }

    /** Discards the stored token and the in-memory copy. */
    fun clearSession() {
        tokens.clear()
        cachedToken = null
        // Stays true so the cleared null is served from memory, not reread.
        tokenLoaded = true
    }

    /** Bumped after local data changes, so open screens can re-read the local store. */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes.asStateFlow()

    fun dataChanged() {
        _changes.update { it + 1 }
    }

    /** Device name reported to the server, built from manufacturer and model. */
    val deviceName: String
        get() {
            val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
            val model = Build.MODEL.orEmpty()
            // A model that already starts with the maker is kept whole. For example, "acme" with
            // "X1" gives "Acme X1".
            val name = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
            // Falls back to "Android" when both are empty, and is capped at 80 characters.
            return name.trim().ifEmpty { "Android" }.take(80)
        }
}
