/*
 * Keeps one nullable fingerprint string behind an injected getter and setter, so the coordinator
 * can tell whether the current session and identity already registered. create wires them to a
 * private SharedPreferences file. clear writes null, which removes the key.
 */
package ru.solrilor.notifications.registration

import android.content.Context

/** Persists last successful session+identity fingerprint to avoid duplicate registrations. */
class AutoPushRegistrationStateStore(
    private val getFingerprint: () -> String?,
    private val setFingerprint: (String?) -> Unit,
) {
    fun lastSuccessfulFingerprint(): String? = getFingerprint()

    fun matches(fingerprint: String): Boolean {
        val stored = getFingerprint()
        // A null or empty stored value never matches, so an empty fingerprint cannot count as
        // already registered.
        return stored != null && stored.isNotEmpty() && stored == fingerprint
    }

    fun markSuccess(fingerprint: String) {
        setFingerprint(fingerprint)
    }

    fun clear() {
        setFingerprint(null)
    }

    companion object {
        const val PREFS_NAME = "solrilor_auto_push_registration"
        const val KEY_FINGERPRINT = "last_success_fingerprint"

        fun create(context: Context): AutoPushRegistrationStateStore {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return AutoPushRegistrationStateStore(
                getFingerprint = { prefs.getString(KEY_FINGERPRINT, null) },
                setFingerprint = { value -> prefs.edit().putString(KEY_FINGERPRINT, value).apply() },
            )
        }
    }
}
