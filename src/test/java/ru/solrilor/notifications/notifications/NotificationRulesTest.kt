/*
 * Checks the notification rules under Robolectric. The tests cover how a push payload picks and
 * trims its title, body, type and url; which destination URLs are kept and which fall back to the
 * app entry page; how a tap intent turns into a page to load; and how four permission inputs map
 * to a UI state. Shared singletons are reset after every test, so results don't depend on the
 * order the tests run in.
 */
package ru.solrilor.notifications.notifications

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solrilor.notifications.TestSingletons

@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {
    /**
     * Resets the shared test singletons after each test, so state left by one test can't change
     * the next.
     */
    @After
    fun tearDown() = TestSingletons.reset()

    @Test
    fun payloadPrefersDataThenNotificationThenDefaults() {
        // Non-blank data fields win and are trimmed, so " T " becomes "T". A blank type becomes
        // null rather than an empty string, and " /app " is kept as the trimmed relative path
        // "/app".
        val fromData = PushPayloadParser.parse(mapOf("title" to " T ", "body" to "B", "type" to " ", "url" to " /app "), "nt", "nb", "dt", "db")
        assertEquals(SolriLorPushPayload("T", "B", null, "/app"), fromData)
        // A blank data title falls through to the notification title, trimmed from " nt " to "nt".
        // With no body in the data, the notification body is used.
        val fromNotification = PushPayloadParser.parse(mapOf("title" to "  "), " nt ", "nb", "dt", "db")
        assertEquals(SolriLorPushPayload("nt", "nb", null, null), fromNotification)
        // With empty data, a null notification title and a blank notification body, both fields
        // fall back to the last two arguments.
        val defaults = PushPayloadParser.parse(emptyMap(), null, " ", "dt", "db")
        assertEquals("dt" to "db", defaults.title to defaults.body)
    }

    @Test
    fun urlSafetyKeepsTheSiteAndFallsBackForEverythingElse() {
        // Every rejected input below must resolve to this entry page.
        val entry = "https://lessons-app.example/app"
        assertEquals("https://lessons-app.example/parent/x?y=1", SolriLorUrlSafety.resolveDestination("/parent/x?y=1").toString())
        assertEquals("https://www.lessons-app.example/app/a", SolriLorUrlSafety.resolveDestination("https://www.lessons-app.example/app/a").toString())
        // Rejected cases: null and blank input, script, intent, file and data schemes, plain http
        // on the site's own host, and https on a foreign host.
        for (unsafe in listOf(null, " ", "javascript:alert(1)", "INTENT://x", "file:///etc/passwd", "data:text/html,x",
            "http://lessons-app.example/app", "https://evil.example/app")) {
            // The input is passed as the assertion message, so a failure names the value that got
            // through.
            assertEquals(unsafe, entry, SolriLorUrlSafety.resolveDestination(unsafe).toString())
        }
        assertTrue(SolriLorUrlSafety.isAllowed(Uri.parse("https://lessons-app.example/student")))
    }

    @Test
    fun tapDestinationIsSanitizedAndOnlyReadFromTapsOrUrlExtras() {
        // A launcher intent without extras and a null intent both give null, so an ordinary launch
        // loads no special page.
        assertNull(NotificationTapDestination.resolveLoadUrl(Intent(Intent.ACTION_MAIN)))
        assertNull(NotificationTapDestination.resolveLoadUrl(null))
        // The FCM data URL extra is honoured without the notification action, and its relative
        // path is resolved against the site.
        val fcmTap = Intent().putExtra(NotificationTapDestination.FCM_DATA_URL_EXTRA, "/app/chat")
        assertEquals("https://lessons-app.example/app/chat", NotificationTapDestination.resolveLoadUrl(fcmTap))
        // The site root is not used as a destination of its own; it resolves to the app entry
        // page.
        val rootTap = Intent(NotificationTapDestination.ACTION_OPEN_FROM_NOTIFICATION)
            .putExtra(NotificationTapDestination.EXTRA_DESTINATION_URL, "https://lessons-app.example/")
        assertEquals("https://lessons-app.example/app", NotificationTapDestination.resolveLoadUrl(rootTap))
        // A foreign host is replaced by the entry page even when its path looks like an app path.
        assertEquals("https://lessons-app.example/app", NotificationTapDestination.sanitizeDestination("https://evil.example/app/x"))
    }

    @Test
    fun permissionMapperSeparatesRequestableFromDenied() {
        // With 32 as the first argument, only GRANTED or DENIED result, and here the third
        // argument decides which.
        assertEquals(NotificationPermissionUiState.GRANTED, NotificationPermissionMapper.map(32, false, true, false))
        assertEquals(NotificationPermissionUiState.DENIED, NotificationPermissionMapper.map(32, true, false, true))
        // With 33, a true third argument gives GRANTED. A request is offered only when the second
        // argument is false and the fourth is true; the other two cases give DENIED.
        assertEquals(NotificationPermissionUiState.GRANTED, NotificationPermissionMapper.map(33, true, true, false))
        assertEquals(NotificationPermissionUiState.NEEDS_REQUEST, NotificationPermissionMapper.map(33, false, false, true))
        assertEquals(NotificationPermissionUiState.DENIED, NotificationPermissionMapper.map(33, false, false, false))
        assertEquals(NotificationPermissionUiState.DENIED, NotificationPermissionMapper.map(33, true, false, true))
    }
}
