/*
 * Maps the store's current state to a FidResult without registering anything. No Firebase app
 * gives FirebaseNotConfigured, CONNECTING gives NotRegisteredYet, and FAILED gives
 * Failed("registration_failed"). READY gives Ready with the trimmed FID, or Failed("empty") when
 * the FID trims to nothing.
 */
package ru.solrilor.notifications.firebase

import com.google.firebase.FirebaseApp

class FidProvider(
    private val store: FcmRegistrationStore,
    private val isFirebaseConfigured: () -> Boolean = ::isFirebaseAppConfigured,
) {
    fun obtain(): FidResult {
        if (!isFirebaseConfigured()) {
            return FidResult.FirebaseNotConfigured
        }

        val snapshot = store.snapshot()
        return when (snapshot.readiness) {
            FcmReadiness.CONNECTING -> FidResult.NotRegisteredYet
            FcmReadiness.FAILED -> FidResult.Failed("registration_failed")
            FcmReadiness.READY -> {
                val fid = snapshot.registeredFid?.trim().orEmpty()
                if (fid.isEmpty()) {
                    FidResult.Failed("empty")
                } else {
                    FidResult.Ready(fid)
                }
            }
        }
    }
}

/**
 * FirebaseApp.getInstance throws IllegalStateException when no default app was initialized, and
 * that case is read as not configured.
 */
fun isFirebaseAppConfigured(): Boolean =
    try {
        FirebaseApp.getInstance()
        true
    } catch (_: IllegalStateException) {
        false
    }
