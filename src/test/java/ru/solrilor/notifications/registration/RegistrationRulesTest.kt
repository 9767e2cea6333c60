/*
 * Tests AutoPushRegistrationCoordinator against the backend stub. The connection flag and the
 * registration fingerprint live in local fields behind lambdas, and the install id lives in a
 * map-backed key-value store. coordinator() builds a new coordinator over this shared state, so
 * later calls in a test see what earlier calls stored. Tests cover which navigations register,
 * skipping while the stored fingerprint still matches, what each server refusal clears, revocation
 * at logout, the durable registrar's generation handling across a logout, and cookie parsing.
 */
package ru.solrilor.notifications.registration

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solrilor.notifications.TestSingletons
import ru.solrilor.notifications.firebase.FcmRegistrationStore
import ru.solrilor.notifications.firebase.FidResult
import ru.solrilor.notifications.identity.InstallIdStore
import ru.solrilor.notifications.identity.KeyValueStore
import ru.solrilor.notifications.pairing.AccountConnectionStore
import ru.solrilor.notifications.registration.AutoPushRegistrationOutcome.CONFLICT
import ru.solrilor.notifications.registration.AutoPushRegistrationOutcome.FORBIDDEN
import ru.solrilor.notifications.registration.AutoPushRegistrationOutcome.REGISTERED
import ru.solrilor.notifications.registration.AutoPushRegistrationOutcome.SKIPPED_ALREADY_REGISTERED
import ru.solrilor.notifications.registration.AutoPushRegistrationOutcome.SKIPPED_DISABLED
import ru.solrilor.notifications.registration.AutoPushRegistrationOutcome.SKIPPED_NO_SESSION
import ru.solrilor.notifications.registration.AutoPushRegistrationOutcome.SKIPPED_PATH
import ru.solrilor.notifications.registration.AutoPushRegistrationOutcome.SKIPPED_STALE_GENERATION
import ru.solrilor.notifications.registration.AutoPushRegistrationOutcome.UNAUTHORIZED
import ru.solrilor.notifications.waitFor
import ru.solrilor.stubs.SolriLorBackendStub

@RunWith(RobolectricTestRunner::class)
class RegistrationRulesTest {
    /**
     * Three sessions; the third account is deactivated in one test to get FORBIDDEN.
     */
    private val backend = SolriLorBackendStub().addSession("s-anna", "anna").addSession("s-boris", "boris").addSession("s-old", "old")
    /**
     * Backs InstallIdStore, so a generated install id persists across coordinators within one
     * test.
     */
    private val values = mutableMapOf<String, String>()
    private var connected = false
    private var fingerprint: String? = null
    /**
     * The lambdas read and write the connected field, so tests can set and assert it directly.
     */
    private val accounts = AccountConnectionStore({ connected }, { connected = it })
    /**
     * Null means no registration is remembered. A value lets a matching later attempt be skipped.
     */
    private val state = AutoPushRegistrationStateStore({ fingerprint }, { fingerprint = it })

    /**
     * Only enabled, fid and the FCM hook vary between tests. The FCM store always reads null and
     * ignores writes.
     */
    private fun coordinator(enabled: Boolean = true, fid: String = "fid-1", ensureFcmRegistered: () -> Unit = {}) = AutoPushRegistrationCoordinator(
        enabled = enabled,
        httpsOrigin = "https://lessons-app.example",
        appVersion = "1.1.25",
        installIdStore = InstallIdStore(object : KeyValueStore {
            override fun getString(key: String) = values[key]
            override fun putString(key: String, value: String) { values[key] = value }
        }),
        fcmStore = FcmRegistrationStore({ null }, {}),
        accountConnectionStore = accounts,
        stateStore = state,
        apiClient = PushDeviceApiClient("https://lessons-app.example", openConnection = backend::openConnection),
        ensureFcmRegistered = ensureFcmRegistered,
        obtainFid = { FidResult.Ready(fid) },
    )

    @After
    fun tearDown() {
        backend.close()
        TestSingletons.reset()
    }

    @Test
    fun onlyCabinetPagesWithASessionRegister() {
        val c = coordinator()
        // A disabled coordinator skips even a valid page with a valid session.
        assertEquals(SKIPPED_DISABLED, coordinator(enabled = false).maybeRegisterAfterNavigation("/app", "tp_session=s-anna"))
        // Login and admin pages don't register, while relative cabinet paths such as "/app" do.
        assertEquals(SKIPPED_PATH, c.maybeRegisterAfterNavigation("https://lessons-app.example/login", "tp_session=s-anna"))
        assertEquals(SKIPPED_PATH, c.maybeRegisterAfterNavigation("https://lessons-app.example/admin", "tp_session=s-anna"))
        // An empty tp_session value counts as no session.
        assertEquals(SKIPPED_NO_SESSION, c.maybeRegisterAfterNavigation("/app", "tp_session=; a=b"))
        // The trailing lambda reports whether the caller's generation is still current. Returning
        // false stops the attempt, and no fingerprint is stored, as the null check below shows.
        assertEquals(SKIPPED_STALE_GENERATION, c.maybeRegisterAfterNavigation("/app", "tp_session=s-anna") { false })
        assertNull(fingerprint)
    }

    @Test
    fun registrationIsSkippedWhileTheFingerprintMatchesAndRepeatedWhenItChanges() {
        // Success stores a fingerprint and marks the account connected.
        assertEquals(REGISTERED, coordinator().maybeRegisterAfterNavigation("/student", "tp_session=s-anna"))
        assertTrue(connected)
        connected = false
        // With the same session, install id and fid, registration is skipped, but the connected
        // flag is set again.
        assertEquals(SKIPPED_ALREADY_REGISTERED, coordinator().maybeRegisterAfterNavigation("/parent/1", "tp_session=s-anna"))
        assertTrue(connected)
        // A new fid changes the fingerprint, which forces a fresh registration.
        assertEquals(REGISTERED, coordinator(fid = "fid-2").maybeRegisterAfterNavigation("/student", "tp_session=s-anna"))
    }

    @Test
    fun serverRefusalsClearWhatTheyShould() {
        assertEquals(REGISTERED, coordinator().maybeRegisterAfterNavigation("/app", "tp_session=s-anna"))
        // The install id is already linked to the first account; CONFLICT leaves the connected
        // flag set.
        assertEquals(CONFLICT, coordinator().maybeRegisterAfterNavigation("/app", "tp_session=s-boris"))
        assertTrue(connected)

        backend.deactivate("old")
        // Seeded so the test can see FORBIDDEN clear it.
        fingerprint = "stale"
        // FORBIDDEN clears the fingerprint but keeps the account connected.
        assertEquals(FORBIDDEN, coordinator().maybeRegisterAfterNavigation("/app", "tp_session=s-old"))
        assertNull(fingerprint)
        assertTrue(connected)

        // An unknown session is UNAUTHORIZED, and the account is marked disconnected.
        assertEquals(UNAUTHORIZED, coordinator().maybeRegisterAfterNavigation("/app", "tp_session=expired"))
        assertFalse(connected)
    }

    @Test
    fun logoutClearsLocalStateWhateverTheServerSays() {
        assertEquals(REGISTERED, coordinator().maybeRegisterAfterNavigation("/app", "tp_session=s-anna"))
        // Without a session, nothing reaches the server and the link stays there, but the local
        // connected flag is still cleared.
        assertEquals(SKIPPED_NO_SESSION, coordinator().revokeForLogout(null))
        assertFalse(connected)
        assertEquals("anna", backend.linkedAccount(values[InstallIdStore.KEY_INSTALL_ID]!!))

        connected = true
        // With the stub closed, revocation fails as NETWORK, yet the connected flag and the
        // fingerprint are both cleared.
        backend.close()
        assertEquals(AutoPushRegistrationOutcome.NETWORK, coordinator().revokeForLogout("tp_session=s-anna"))
        assertFalse(connected)
        assertNull(fingerprint)
    }

    @Test
    fun aWorkerStoppedByLogoutLeavesTheNextSessionToTheNextWorker() {
        // Counts calls to the FCM hook; each of the first two calls blocks on its own latch.
        val calls = AtomicInteger()
        val held = listOf(CountDownLatch(1), CountDownLatch(1))
        // The first worker stays inside ensureFcmRegistered until latch 0 is released.
        val registrar = DurableAutoPushRegistrar(true, coordinator(ensureFcmRegistered = {
            held.getOrNull(calls.getAndIncrement())?.await()
        }))
        registrar.submitFromShell("https://lessons-app.example/app", "tp_session=s-anna")
        waitFor { calls.get() == 1 }
        // Logout runs on its own thread so the test can go on while logout is in progress; the
        // generation reaching 2 shows that it has started.
        val logout = thread { runBlocking { registrar.invalidateForLogout() } }
        waitFor { registrar.currentGenerationForTests() == 2L }
        // A new session submitted during logout reaches the hook as the second call.
        registrar.submitFromShell("https://lessons-app.example/app", "tp_session=s-boris")
        waitFor { calls.get() == 2 }

        // Releasing the first call lets logout finish. The second call is still held, so a worker
        // stays active and no third call happens.
        held[0].countDown()
        logout.join()
        assertEquals(2, calls.get())
        assertTrue(registrar.isWorkerActiveForTests())

        // Once released, the second call registers, and the worker ends with the install id linked
        // to the second session's account.
        held[1].countDown()
        waitFor { !registrar.isWorkerActiveForTests() }
        assertEquals("boris", backend.linkedAccount(values[InstallIdStore.KEY_INSTALL_ID]!!))
    }

    @Test
    fun sessionCookieIsReadByExactName() {
        // The name must match exactly. The value is trimmed and may contain an equals sign.
        assertEquals("v=1", SessionCookieReader.extractTpSessionValue("a=1; tp_session= v=1 ;b=2"))
        // Names that merely contain tp_session or extend it do not match.
        assertNull(SessionCookieReader.extractTpSessionValue("xtp_session=1; tp_sessions=2"))
        // The session fingerprint is 64 characters long.
        assertEquals(64, SessionCookieReader.sessionFingerprint("tp_session=x")!!.length)
        // Parts are joined with "|". The install id is trimmed, and a blank version becomes empty,
        // which leaves a trailing separator.
        assertEquals("fp|i|f|", SessionCookieReader.buildRegistrationFingerprint("fp", " i ", "f", " "))
        // A 500 maps to Unknown whatever the error code says; a 400 with user_not_active maps to
        // Forbidden.
        assertEquals(PushDeviceApiResult.Unknown, PushDeviceApiClient.mapHttpResult(500, "{\"error\":\"boom\"}"))
        assertEquals(PushDeviceApiResult.Forbidden, PushDeviceApiClient.mapHttpResult(400, "{\"error\":\"user_not_active\"}"))
    }
}
