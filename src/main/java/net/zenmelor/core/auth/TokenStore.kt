package net.zenmelor.core.auth

import android.content.Context

/** The session token and a few extra strings, kept in private SharedPreferences [name]. */
class TokenStore(context: Context, name: String) {

    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun get(): String? = prefs.getString(KEY_TOKEN, null)

    fun set(token: String) = prefs.edit().putString(KEY_TOKEN, token).apply()

    /** Removes the token and every extra, so nothing of the session outlives it. */
    fun clear() = prefs.edit().clear().apply()

    fun getExtra(key: String): String? = prefs.getString(EXTRA + key, null)

    /** A null [value] removes the extra. */
    fun setExtra(key: String, value: String?) = prefs.edit().apply {
        if (value == null) remove(EXTRA + key) else putString(EXTRA + key, value)
    }.apply()

    private companion object {
        const val KEY_TOKEN = "token"
        const val EXTRA = "extra."
    }
}
