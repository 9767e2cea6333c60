/*
 * Drives one FCM registration attempt and waits for its outcome in the shared
 * FcmRegistrationStore. It returns early when Firebase is missing or when the store already holds
 * READY with an FID. Otherwise it marks the store CONNECTING and calls the blocking register step.
 * It then polls the store until markRegistered, called from the messaging service, sets READY,
 * until something sets FAILED, or until the wait runs out. Every path out except a rethrown
 * cancellation leaves the store READY or FAILED and returns its snapshot.
 */
package ru.solrilor.notifications.firebase

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Every dependency can be injected. The defaults block for up to 30 s on the FCM task, then check
 * the store every 50 ms for up to 8 s, which is about 160 checks.
 */
class FcmRegistrationCoordinator(
    private val store: FcmRegistrationStore,
    private val isFirebaseConfigured: () -> Boolean = ::isFirebaseAppConfigured,
    private val registerWithFcm: () -> Unit = {
        Tasks.await(
            FirebaseMessaging.getInstance().register(),
            30,
            TimeUnit.SECONDS,
        )
    },
    private val waitForRegisteredMs: Long = 8_000L,
    private val sleepMs: Long = 50L,
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
) {
    fun ensureRegistered(): FcmRegistrationStore.Snapshot {
        if (!isFirebaseConfigured()) {
            store.markFailed()
            return store.snapshot()
        }

        val current = store.snapshot()
        if (current.readiness == FcmReadiness.READY &&
            !current.registeredFid.isNullOrBlank()
        ) {
            return current
        }

        // Resetting to CONNECTING first keeps a FAILED left by an earlier attempt from ending the
        // poll at once.
        store.markConnecting()
        return try {
            registerWithFcm()
            awaitRegisteredOrTimeout()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // Any other exception, including a timeout from the 30 s await, becomes FAILED.
            store.markFailed()
            store.snapshot()
        }
    }

    private fun awaitRegisteredOrTimeout(): FcmRegistrationStore.Snapshot {
        val deadline = System.currentTimeMillis() + waitForRegisteredMs
        while (System.currentTimeMillis() < deadline) {
            val snapshot = store.snapshot()
            if (snapshot.readiness == FcmReadiness.READY &&
                !snapshot.registeredFid.isNullOrBlank()
            ) {
                return snapshot
            }
            if (snapshot.readiness == FcmReadiness.FAILED) {
                return snapshot
            }
            sleeper(sleepMs)
        }
        // One last check after the deadline, so a registration that lands during the final sleep
        // is not turned into a failure. The store's lock keeps markRegistered from landing between
        // the check and the failure mark.
        synchronized(store) {
            val timeout = store.snapshot()
            if (timeout.readiness == FcmReadiness.READY &&
                !timeout.registeredFid.isNullOrBlank()
            ) {
                return timeout
            }
            store.markFailed()
            return store.snapshot()
        }
    }
}
