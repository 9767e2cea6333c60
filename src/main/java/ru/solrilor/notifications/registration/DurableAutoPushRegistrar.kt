/*
 * Collects navigations on shell-auth pages that carry a session cookie into one pending request
 * and passes it to the coordinator's registration from a single background coroutine.
 * submitFromShell filters each navigation, stores the newest request and starts a worker if none
 * is active, while onFidReady restarts a worker for a request left pending. The worker loops over
 * pending and drops any request whose generation is out of date. On outcomes such as NETWORK it
 * stops without clearing the request. invalidateForLogout increments the generation, clears
 * pending and cancels the worker, and all three fields change only under lock.
 */
package ru.solrilor.notifications.registration

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import ru.solrilor.notifications.BuildConfig
import ru.solrilor.notifications.firebase.FcmRegistrationStore
import ru.solrilor.notifications.identity.InstallIdStore
import ru.solrilor.notifications.pairing.AccountConnectionStore
import ru.solrilor.notifications.webview.ShellAuthPath

/**
 * Process-wide trigger-only registrar for shell-auth auto push attempts.
 * Keeps only the latest shell-auth request and runs it on a single worker;
 * logout bumps the generation so stale requests are dropped.
 */
class DurableAutoPushRegistrar(
    private val enabled: Boolean,
    val coordinator: AutoPushRegistrationCoordinator,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val lock = Any()

    /**
     * Starts at 1 and only ever increases, in invalidateForLogout, so a request stamped with a
     * lower value belongs to an earlier login.
     */
    @Volatile
    private var generation: Long = 1L

    @Volatile
    private var pending: PendingRequest? = null

    @Volatile
    private var workerJob: Job? = null

    /**
     * sessionFingerprint tells repeated submits for the same session apart from submits for a
     * different one.
     */
    data class PendingRequest(
        val generation: Long,
        val pageUrl: String?,
        val cookieHeader: String,
        val sessionFingerprint: String,
    )

    /**
     * Returns silently unless the registrar is enabled, the path allows auto-registration, the
     * page is not admin, a tp session cookie exists, a fingerprint is derived and the trimmed
     * header is non-empty.
     */
    fun submitFromShell(pageUrl: String?, cookieHeader: String?) {
        if (!enabled) return
        if (!ShellAuthPath.shouldAttemptAutoRegistration(pageUrl)) return
        if (ShellAuthPath.isAdmin(pageUrl)) return
        if (!SessionCookieReader.hasTpSession(cookieHeader)) return
        val fp = SessionCookieReader.sessionFingerprint(cookieHeader) ?: return
        val trimmed = cookieHeader!!.trim()
        if (trimmed.isEmpty()) return

        synchronized(lock) {
            val gen = generation
            val current = pending
            // Two navigations in the same session and generation while a worker runs collapse into
            // one record carrying the latest URL and cookie, and no second worker starts.
            if (current != null &&
                current.generation == gen &&
                current.sessionFingerprint == fp &&
                workerJob?.isActive == true
            ) {
                pending = current.copy(pageUrl = pageUrl, cookieHeader = trimmed)
                return
            }
            // Any other case replaces the pending request, so only the latest session's request is
            // kept.
            pending = PendingRequest(gen, pageUrl, trimmed, fp)
            ensureWorkerLocked()
        }
    }

    /**
     * Lets a request that stopped on SKIPPED_FID_NOT_READY run again once the FID exists.
     */
    fun onFidReady() {
        synchronized(lock) {
            if (pending != null) ensureWorkerLocked()
        }
    }

    suspend fun invalidateForLogout() {
        // workerJob is detached under lock so the cancelled worker's finally sees workerJob !==
        // self and neither clears nor relaunches.
        val jobToJoin: Job? = synchronized(lock) {
            generation++
            pending = null
            workerJob.also { workerJob = null }
        }
        // Joined outside the lock because drain's finally must take the lock to exit.
        jobToJoin?.cancelAndJoin()
    }

    fun currentGenerationForTests(): Long = generation

    fun hasPendingForTests(): Boolean = pending != null

    fun isWorkerActiveForTests(): Boolean = workerJob?.isActive == true

    /**
     * Caller must hold lock, which keeps at most one active worker.
     */
    private fun ensureWorkerLocked() {
        if (workerJob?.isActive == true) return
        workerJob = scope.launch {
            drain()
        }
    }

    private suspend fun drain() {
        // Kept so the finally block can check that workerJob is still this coroutine.
        val self = currentCoroutineContext()[Job]
        var handled: PendingRequest? = null
        try {
            // A worker cancelled by logout stops here rather than taking up a newer request.
            while (currentCoroutineContext().isActive) {
                val current = synchronized(lock) { pending } ?: return
                handled = current
                // A stale request is removed only if pending still has that generation, and the
                // loop then reads again.
                if (current.generation != generation) {
                    synchronized(lock) {
                        if (pending?.generation == current.generation) pending = null
                    }
                    continue
                }

                // isCurrent lets the coordinator detect a logout that happens mid-call.
                val outcome = coordinator.maybeRegisterAfterNavigation(
                    pageUrl = current.pageUrl,
                    cookieHeader = current.cookieHeader,
                    isCurrent = { current.generation == generation },
                )

                when (outcome) {
                    // These outcomes leave pending untouched, so onFidReady or a later submit
                    // retries the same request.
                    AutoPushRegistrationOutcome.SKIPPED_FID_NOT_READY,
                    AutoPushRegistrationOutcome.NETWORK,
                    AutoPushRegistrationOutcome.FAILED,
                    AutoPushRegistrationOutcome.CONFLICT,
                    -> return

                    AutoPushRegistrationOutcome.REGISTERED,
                    AutoPushRegistrationOutcome.SKIPPED_ALREADY_REGISTERED,
                    AutoPushRegistrationOutcome.SKIPPED_STALE_GENERATION,
                    AutoPushRegistrationOutcome.SKIPPED_NO_SESSION,
                    AutoPushRegistrationOutcome.SKIPPED_PATH,
                    AutoPushRegistrationOutcome.SKIPPED_DISABLED,
                    AutoPushRegistrationOutcome.SKIPPED_ADMIN_OR_UNSUPPORTED,
                    AutoPushRegistrationOutcome.UNAUTHORIZED,
                    AutoPushRegistrationOutcome.FORBIDDEN,
                    AutoPushRegistrationOutcome.REVOKED,
                    -> {
                        // A merged same-session copy from submitFromShell matches and is cleared
                        // too, but a different session's request submitted during the call
                        // survives.
                        synchronized(lock) {
                            if (pending?.generation == current.generation &&
                                pending?.sessionFingerprint == current.sessionFingerprint
                            ) {
                                pending = null
                            }
                        }
                        // Loops again only for a surviving request of the current generation.
                        val maybeContinue = synchronized(lock) {
                            pending != null && pending?.generation == generation
                        }
                        if (!maybeContinue) return
                    }
                }
            }
        } finally {
            // Clearing the reference lets the next ensureWorkerLocked launch a fresh worker. Only
            // this worker's own reference is cleared, and a request for another session or
            // generation that was submitted while it was exiting gets a fresh worker.
            synchronized(lock) {
                if (workerJob === self) {
                    workerJob = null
                    val next = pending
                    // Worker handled session A in generation 1 and returned on NETWORK, with A
                    // still pending, so no relaunch happens. If B is pending instead, a new worker
                    // starts.
                    if (next != null &&
                        (next.generation != handled?.generation ||
                            next.sessionFingerprint != handled?.sessionFingerprint)
                    ) {
                        ensureWorkerLocked()
                    }
                }
            }
        }
    }

    companion object {
        @Volatile
        private var instance: DurableAutoPushRegistrar? = null

        /**
         * Double-checked locking builds the shared instance once from the application context.
         */
        fun getInstance(context: Context): DurableAutoPushRegistrar {
            return instance ?: synchronized(this) {
                instance ?: create(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Builds a new registrar on each call, with the coordinator and registrar both gated by
         * ProductionPushRegistrationGate.ENABLED.
         */
        fun create(context: Context): DurableAutoPushRegistrar {
            val app = context.applicationContext
            val fidStore = FcmRegistrationStore.getInstance(app)
            val coordinator = AutoPushRegistrationCoordinator(
                enabled = ProductionPushRegistrationGate.ENABLED,
                httpsOrigin = BuildConfig.SOLRILOR_HTTPS_ORIGIN,
                appVersion = BuildConfig.VERSION_NAME,
                installIdStore = InstallIdStore.create(app),
                fcmStore = fidStore,
                accountConnectionStore = AccountConnectionStore.create(app),
                stateStore = AutoPushRegistrationStateStore.create(app),
                apiClient = PushDeviceApiClient(BuildConfig.SOLRILOR_HTTPS_ORIGIN),
            )
            return DurableAutoPushRegistrar(
                enabled = ProductionPushRegistrationGate.ENABLED,
                coordinator = coordinator,
            )
        }

        /**
         * Replaces only the singleton reference and leaves any worker of the old instance running.
         */
        fun resetInstanceForTests() {
            instance = null
        }

        fun setInstanceForTests(registrar: DurableAutoPushRegistrar?) {
            instance = registrar
        }
    }
}
