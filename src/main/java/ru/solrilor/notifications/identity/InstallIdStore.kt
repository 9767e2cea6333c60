/*
 * Reads a per-install ID from a key-value store, or creates and saves a random UUID the first time
 * one is needed. The store is reached only through KeyValueStore, and create() backs it with
 * private SharedPreferences. getOrCreate() writes the ID, while peek() only reads. maskForDebug()
 * shortens an ID for display.
 */
package ru.solrilor.notifications.identity

import android.content.Context
import java.util.UUID

class InstallIdStore(private val store: KeyValueStore) {
    fun getOrCreate(): String {
        // A stored value that is blank or all whitespace counts as missing, so a new UUID replaces
        // it.
        val existing = store.getString(KEY_INSTALL_ID)?.trim().orEmpty()
        if (existing.isNotEmpty()) return existing
        val generated = UUID.randomUUID().toString()
        store.putString(KEY_INSTALL_ID, generated)
        return generated
    }

    /**
     * Returns null when no ID exists and never creates one, unlike getOrCreate().
     */
    fun peek(): String? = store.getString(KEY_INSTALL_ID)?.trim()?.takeIf { it.isNotEmpty() }

    companion object {
        const val PREFS_NAME = "solrilor_notifications_identity"
        const val KEY_INSTALL_ID = "install_id"

        fun create(context: Context): InstallIdStore {
            val prefs = context.applicationContext.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            )
            return InstallIdStore(
                object : KeyValueStore {
                    override fun getString(key: String): String? = prefs.getString(key, null)

                    override fun putString(key: String, value: String) {
                        // apply() saves in the background, so a second getOrCreate() call in the
                        // same process gets the value back from the SharedPreferences cache.
                        prefs.edit().putString(key, value).apply()
                    }
                },
            )
        }

        fun maskForDebug(installId: String): String {
            val trimmed = installId.trim()
            // IDs of 8 characters or fewer show only the placeholder. Longer IDs keep their first
            // and last 4 characters, so "abcd1234xyz" becomes "abcd4xyz".
            if (trimmed.length <= 8) return "••••"
            return "${trimmed.take(4)}${trimmed.takeLast(4)}"
        }
    }
}
