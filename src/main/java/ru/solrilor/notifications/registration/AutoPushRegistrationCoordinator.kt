/*
 * Decides after each WebView navigation whether to register this device for push with the server,
 * and revokes that registration on logout. maybeRegisterAfterNavigation runs a fixed chain of
 * guards: feature enabled, page path, admin page and session cookie. It then ensures FCM
 * registration, gets the Firebase installation ID and builds a fingerprint from the session,
 * install ID, FID and app version. A fingerprint equal to the last stored success skips the server
 * call. isCurrent is rechecked after each slow step, so a stale attempt writes no local state.
 * Local state is the fingerprint store plus the account-connected flag, and
 * clearLocalRegistrationState clears both together.
 */
package ru.solrilor.notifications.registration

import ru.solrilor.notifications.firebase.FcmRegistrationCoordinator
import ru.solrilor.notifications.firebase.FcmRegistrationStore
import ru.solrilor.notifications.firebase.FidProvider
import ru.solrilor.notifications.firebase.FidResult
import ru.solrilor.notifications.firebase.isFirebaseAppConfigured
import ru.solrilor.notifications.identity.InstallIdStore
import ru.solrilor.notifications.pairing.AccountConnectionStore
import ru.solrilor.notifications.webview.ShellAuthPath

/**
 * Orchestration: WebView session → FCM/FID → push device registration.
 */
class AutoPushRegistrationCoordinator(
    private val enabled: Boolean,
    private val httpsOrigin: String,
    private val appVersion: String,
    private val installIdStore: InstallIdStore,
    private val fcmStore: FcmRegistrationStore,
    private val accountConnectionStore: AccountConnectionStore,
    private val stateStore: AutoPushRegistrationStateStore,
    private val apiClient: PushDeviceApiClient,
    private val ensureFcmRegistered: () -> Unit = {
        if (isFirebaseAppConfigured()) {
            // The default lambda only registers when isFirebaseAppConfigured() is true; otherwise
            // it does nothing.
            FcmRegistrationCoordinator(fcmStore).ensureRegistered()
        }
    },
    private val obtainFid: () -> FidResult = { FidProvider(fcmStore).obtain() },
) {
    // Returns the first skip reason that applies, otherwise the mapped server result. isCurrent
    // defaults to always true. A caller can pass a check that turns false when this attempt is
    // stale, and every store write below is gated on it.
    fun maybeRegisterAfterNavigation(
        pageUrl: String?,
        cookieHeader: String?,
        isCurrent: () -> Boolean = { true },
    ): AutoPushRegistrationOutcome {
        if (!enabled) {
            return AutoPushRegistrationOutcome.SKIPPED_DISABLED
        }
        if (!ShellAuthPath.shouldAttemptAutoRegistration(pageUrl)) {
            return AutoPushRegistrationOutcome.SKIPPED_PATH
        }
        if (ShellAuthPath.isAdmin(pageUrl)) {
            return AutoPushRegistrationOutcome.SKIPPED_ADMIN_OR_UNSUPPORTED
        }
        if (!SessionCookieReader.hasTpSession(cookieHeader)) {
            return AutoPushRegistrationOutcome.SKIPPED_NO_SESSION
        }
        // A session cookie that yields no fingerprint is treated the same as having no session.
        val sessionFingerprint = SessionCookieReader.sessionFingerprint(cookieHeader)
            ?: return AutoPushRegistrationOutcome.SKIPPED_NO_SESSION
        if (!isCurrent()) {
            return AutoPushRegistrationOutcome.SKIPPED_STALE_GENERATION
        }

        // Checked again afterwards because the attempt may have gone stale while FCM registration
        // ran.
        ensureFcmRegistered()
        if (!isCurrent()) {
            return AutoPushRegistrationOutcome.SKIPPED_STALE_GENERATION
        }
        val fidResult = obtainFid()
        if (fidResult !is FidResult.Ready) {
            return AutoPushRegistrationOutcome.SKIPPED_FID_NOT_READY
        }

        val installId = installIdStore.getOrCreate()
        val registrationFingerprint = SessionCookieReader.buildRegistrationFingerprint(
            sessionFingerprint = sessionFingerprint,
            installId = installId,
            firebaseInstallationId = fidResult.fid,
            appVersion = appVersion,
        )
        // This fingerprint already succeeded, so no network call is made. The connected flag is
        // set again if it is off, so the UI still shows the account as connected.
        if (stateStore.matches(registrationFingerprint)) {
            if (!isCurrent()) {
                return AutoPushRegistrationOutcome.SKIPPED_STALE_GENERATION
            }
            if (!accountConnectionStore.isConnected()) {
                accountConnectionStore.markConnected()
            }
            return AutoPushRegistrationOutcome.SKIPPED_ALREADY_REGISTERED
        }
        if (!isCurrent()) {
            return AutoPushRegistrationOutcome.SKIPPED_STALE_GENERATION
        }

        val payload = PushDeviceRegistrationPayload.build(
            installId = installId,
            firebaseInstallationId = fidResult.fid,
            appVersion = appVersion,
        )
        // Only Success stores the fingerprint. Conflict, Network and Unknown leave local state
        // untouched, so a later navigation tries again.
        return when (val result = apiClient.register(payload, cookieHeader!!)) {
            PushDeviceApiResult.Success -> {
                if (!isCurrent()) {
                    return AutoPushRegistrationOutcome.SKIPPED_STALE_GENERATION
                }
                stateStore.markSuccess(registrationFingerprint)
                accountConnectionStore.markConnected()
                AutoPushRegistrationOutcome.REGISTERED
            }
            // A rejected session clears both the fingerprint and the connected flag.
            PushDeviceApiResult.Unauthorized -> {
                if (isCurrent()) {
                    clearLocalRegistrationState()
                }
                AutoPushRegistrationOutcome.UNAUTHORIZED
            }
            // Forbidden clears only the fingerprint and keeps the connected flag as it was.
            PushDeviceApiResult.Forbidden -> {
                if (isCurrent()) {
                    stateStore.clear()
                }
                AutoPushRegistrationOutcome.FORBIDDEN
            }
            PushDeviceApiResult.Conflict -> AutoPushRegistrationOutcome.CONFLICT
            PushDeviceApiResult.Network -> AutoPushRegistrationOutcome.NETWORK
            PushDeviceApiResult.Unknown -> AutoPushRegistrationOutcome.FAILED
        }
    }

    // Asks the server to revoke this install's registration using the session cookie. Local state
    // is cleared on every path: disabled, no session, and any server result. The returned outcome
    // therefore reports only the server's answer.
    fun revokeForLogout(cookieHeader: String?): AutoPushRegistrationOutcome {
        if (!enabled) {
            clearLocalRegistrationState()
            return AutoPushRegistrationOutcome.SKIPPED_DISABLED
        }
        if (!SessionCookieReader.hasTpSession(cookieHeader)) {
            clearLocalRegistrationState()
            return AutoPushRegistrationOutcome.SKIPPED_NO_SESSION
        }
        val installId = installIdStore.getOrCreate()
        val result = apiClient.revoke(installId, cookieHeader!!)
        clearLocalRegistrationState()
        return when (result) {
            PushDeviceApiResult.Success -> AutoPushRegistrationOutcome.REVOKED
            PushDeviceApiResult.Unauthorized -> AutoPushRegistrationOutcome.UNAUTHORIZED
            PushDeviceApiResult.Forbidden -> AutoPushRegistrationOutcome.FORBIDDEN
            PushDeviceApiResult.Conflict -> AutoPushRegistrationOutcome.CONFLICT
            PushDeviceApiResult.Network -> AutoPushRegistrationOutcome.NETWORK
            PushDeviceApiResult.Unknown -> AutoPushRegistrationOutcome.FAILED
        }
    }

    // With the fingerprint cleared, matches() fails on the next attempt, so registration calls the
    // server again.
    fun clearLocalRegistrationState() {
        stateStore.clear()
        accountConnectionStore.markDisconnected()
    }
}
