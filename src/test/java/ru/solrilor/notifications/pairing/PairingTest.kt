/*
 * Tests account pairing and push-device registration against an in-memory backend stub, which the
 * clients reach through an injected openConnection. The stub starts with two sessions and one open
 * pairing code owned by the first account. The pair helper builds a completion payload and sends
 * it through AndroidPairingClient, so each test changes only the code or the install id. Further
 * tests cover HTTP result mapping, payload normalisation and JSON escaping, which repair-mode
 * controls are visible, and register and revoke calls through PushDeviceApiClient. The stub is
 * closed and singletons are reset after every test.
 */
package ru.solrilor.notifications.pairing

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solrilor.notifications.TestSingletons
import org.robolectric.RuntimeEnvironment
import ru.solrilor.notifications.registration.PushDeviceApiClient
import ru.solrilor.notifications.registration.PushDeviceApiResult
import ru.solrilor.notifications.registration.PushDeviceRegistrationPayload
import ru.solrilor.stubs.SolriLorBackendStub

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * JUnit builds a new test instance for each test, so a code used up in one test is open again
     * in the next.
     */
    private val backend = SolriLorBackendStub()
        .addSession("s-anna", "anna")
        .addSession("s-boris", "boris")
        .openPairingCode(CODE, "anna")
    /**
     * The client is given the stub's openConnection, so its requests are answered by the stub.
     */
    private val client = AndroidPairingClient("https://lessons-app.example", openConnection = backend::openConnection)

    @After
    fun tearDown() {
        backend.close()
        TestSingletons.reset()
    }

    /**
     * Defaults use the seeded code and a first install id; tests override one of them to produce
     * each refusal.
     */
    private fun pair(code: String = CODE, installId: String = "install-1") = client.completePairing(
        AndroidPairingCompletePayload.build(code, installId, " fid-1 ", "1.1.25"),
    )

    @Test
    fun pairingCompletesOnceAndConnectsTheAccount() {
        // A successful completion links the install id to the account that opened the code.
        assertEquals(AndroidPairingResult.Success, pair())
        assertEquals("anna", backend.linkedAccount("install-1"))
        // The connection flag is set by hand here; the test checks that it reads back as
        // CONNECTED.
        val store = AccountConnectionStore.create(RuntimeEnvironment.getApplication())
        store.markConnected()
        assertEquals(AccountConnectionStatus.CONNECTED, store.read())
        // The code is used: a second completion is refused.
        assertEquals(AndroidPairingResult.Failure(FailureKind.INVALID_CODE), pair(installId = "install-2"))
    }

    @Test
    fun eachServerRefusalMapsToItsFailureKind() {
        // An unknown code maps to INVALID_CODE.
        assertEquals(AndroidPairingResult.Failure(FailureKind.INVALID_CODE), pair(code = "not-a-code"))
        backend.openPairingCode("code-boris", "boris")
        assertEquals(AndroidPairingResult.Success, pair(code = "code-boris", installId = "install-b"))
        // This install id is already linked to the second account, so pairing it with the first
        // account's code is a CONFLICT.
        assertEquals(AndroidPairingResult.Failure(FailureKind.CONFLICT), pair(installId = "install-b"))
        // Once the code's owner is deactivated, the same request maps to FORBIDDEN.
        backend.deactivate("anna")
        assertEquals(AndroidPairingResult.Failure(FailureKind.FORBIDDEN), pair())
        // With the stub closed, the connection fails, and this maps to a NETWORK failure rather
        // than an exception.
        backend.close()
        assertEquals(AndroidPairingResult.Failure(FailureKind.NETWORK), pair())
    }

    @Test
    fun responseMappingNeedsTheExactOkAndPrefersTheStatus() {
        // This body has a space after the colon. A 200 with it still maps to UNKNOWN, not Success,
        // so success depends on the exact body text.
        assertEquals(AndroidPairingResult.Failure(FailureKind.UNKNOWN), AndroidPairingClient.mapHttpResult(200, "{\"ok\": true}"))
        // The status takes precedence over the body: 409 is CONFLICT even though the error code
        // says forbidden.
        assertEquals(AndroidPairingResult.Failure(FailureKind.CONFLICT), AndroidPairingClient.mapHttpResult(409, "{\"error\":\"forbidden\"}"))
        // For 400, the error code decides: user_not_active maps to FORBIDDEN.
        assertEquals(AndroidPairingResult.Failure(FailureKind.FORBIDDEN), AndroidPairingClient.mapHttpResult(400, "{\"error\":\"user_not_active\"}"))
        // An error code with uppercase letters and a hyphen is not accepted, and null is returned.
        assertEquals(null, AndroidPairingClient.extractErrorCode("{\"error\":\"Bad-Code\"}"))
    }

    @Test
    fun payloadNormalizesTheCodeAndEscapesJson() {
        // All whitespace in the code is removed, including the newline. The install id is trimmed
        // and its quote is escaped in the JSON, and the blank app version is written as JSON null.
        val payload = AndroidPairingCompletePayload.build(" ab cd\nef ", " id\"1 ", "fid", "  ")
        assertEquals("abcdef", payload.pairingCode)
        assertEquals(
            "{\"pairingCode\":\"abcdef\",\"platform\":\"ANDROID\",\"installId\":\"id\\\"1\",\"firebaseInstallationId\":\"fid\",\"appVersion\":null}",
            payload.toJson(),
        )
        // This 22-character sample of letters, underscore and hyphen passes; the same length with
        // a space in it fails.
        assertTrue(AndroidPairingCodeNormalizer.isWellFormed("abcdefghij_klmnopq-rst"))
        assertFalse(AndroidPairingCodeNormalizer.isWellFormed("abcdefghij klmnopq-rst"))
    }

    @Test
    fun repairUiShowsOneButtonAtATime() {
        // enterRepair refuses while FCM is not ready, and the reconnect button stays. After it
        // succeeds, the form and cancel show and the reconnect button hides, so one entry point is
        // visible at a time.
        val ui = RepairPairingUiState()
        assertFalse(ui.enterRepair(accountConnected = true, fcmReady = false))
        assertTrue(ui.shouldShowReconnectButton(accountConnected = true, pairingInProgress = false, fcmReady = true))
        assertFalse(ui.shouldShowInitialConnectButton(accountConnected = true, pairingInProgress = false, fcmReady = true))
        assertTrue(ui.enterRepair(accountConnected = true, fcmReady = true))
        assertTrue(ui.shouldShowPairingForm(accountConnected = true, initialFormVisible = false, fcmReady = true))
        assertTrue(ui.shouldShowCancelRepair(accountConnected = true, pairingInProgress = false))
        assertFalse(ui.shouldShowReconnectButton(accountConnected = true, pairingInProgress = false, fcmReady = true))
        // Disconnected during repair: only the initial form flag shows the form.
        assertFalse(ui.shouldShowPairingForm(accountConnected = false, initialFormVisible = false, fcmReady = true))
        // After a successful pairing, the initial form toggle collapses for a connected account.
        ui.onPairSuccess()
        assertTrue(ui.shouldCollapseInitialFormToggle(accountConnected = true))
    }

    @Test
    fun pushDeviceClientRegistersAndRevokesThroughTheBackend() {
        // Authentication comes from the tp_session cookie: a cookie string without it is
        // Unauthorized, and other cookies around it are ignored.
        val api = PushDeviceApiClient("https://lessons-app.example", openConnection = backend::openConnection)
        val payload = PushDeviceRegistrationPayload.build("install-9", "fid-9", "1.1.25")
        assertEquals(PushDeviceApiResult.Unauthorized, api.register(payload, "other=1"))
        assertEquals(PushDeviceApiResult.Success, api.register(payload, "a=1; tp_session=s-anna"))
        // A second account registering the same install id gets Conflict. After the first account
        // revokes, the stub holds no link, and the second account succeeds.
        assertEquals(PushDeviceApiResult.Conflict, api.register(payload, "tp_session=s-boris"))
        assertEquals(PushDeviceApiResult.Success, api.revoke("install-9", "tp_session=s-anna"))
        assertEquals(null, backend.linkedAccount("install-9"))
        assertEquals(PushDeviceApiResult.Success, api.register(payload, "tp_session=s-boris"))
    }

    private companion object {
        const val CODE = "Abcdefghij_klmnopq-123"
    }
}
