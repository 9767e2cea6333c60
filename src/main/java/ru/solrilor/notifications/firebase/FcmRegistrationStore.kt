/*
 * Holds this installation's FCM readiness and registered FID in memory, and also persists the FID
 * in private SharedPreferences. The coordinator sets CONNECTING or FAILED, the messaging service
 * reports success through markRegistered, and readers take an immutable Snapshot. One process-wide
 * instance comes from getInstance. Both markRegistered and the coordinator's final timeout check
 * lock on that instance.
 */
package ru.solrilor.notifications.firebase

import android.content.Context

class FcmRegistrationStore(
    private val getPersistedFid: () -> String?,
    private val persistFid: (String) -> Unit,
) {
    data class Snapshot(
        val readiness: FcmReadiness,
        val registeredFid: String?,
    )

    @Volatile
    private var readiness: FcmReadiness = FcmReadiness.CONNECTING

    @Volatile
    private var registeredFid: String? = getPersistedFid()?.trim().takeUnless { it.isNullOrEmpty() }

    fun snapshot(): Snapshot =
        Snapshot(
            readiness = readiness,
            registeredFid = registeredFid,
        )

    fun markConnecting() {
        readiness = FcmReadiness.CONNECTING
    }

    /**
     * A blank id sets FAILED and leaves the stored FID untouched. Otherwise the FID is stored and
     * persisted before readiness turns READY.
     */
    @Synchronized
    fun markRegistered(installationId: String) {
        val fid = installationId.trim()
        if (fid.isEmpty()) {
            markFailed()
            return
        }
        registeredFid = fid
        persistFid(fid)
        readiness = FcmReadiness.READY
    }

    fun markFailed() {
        readiness = FcmReadiness.FAILED
    }

    fun requireRegisteredFidForPairing(): String? {
        val snapshot = snapshot()
        if (snapshot.readiness != FcmReadiness.READY) return null
        return snapshot.registeredFid?.trim()?.takeUnless { it.isEmpty() }
    }

    companion object {
        const val PREFS_NAME = "solrilor_fcm_registration"
        const val KEY_REGISTERED_FID = "registered_fid"

        @Volatile
        private var instance: FcmRegistrationStore? = null

        /**
         * The singleton keeps the application context rather than the caller's.
         */
        fun getInstance(context: Context): FcmRegistrationStore {
            val existing = instance
            if (existing != null) return existing
            return synchronized(this) {
                instance ?: create(context.applicationContext).also { instance = it }
            }
        }

        fun create(context: Context): FcmRegistrationStore {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return FcmRegistrationStore(
                getPersistedFid = { prefs.getString(KEY_REGISTERED_FID, null) },
                persistFid = { fid -> prefs.edit().putString(KEY_REGISTERED_FID, fid).apply() },
            )
        }

        fun resetInstanceForTests() {
            instance = null
        }
    }
}
