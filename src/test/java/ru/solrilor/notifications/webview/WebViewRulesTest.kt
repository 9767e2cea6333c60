/*
 * Unit-checks the WebView shell's pure decision helpers with string inputs and no page loads.
 * These cover navigation (load inside the WebView, open externally, or block), classification of
 * auth paths on the site host, back-button and push-handoff rules, error recovery, microphone
 * permission, file chooser results, the user-agent suffix and the login URL. Each test only
 * compares return values, except one that drives a permission session through its callback
 * sequence. Shared singletons are reset after each test.
 */
package ru.solrilor.notifications.webview

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solrilor.notifications.TestSingletons
import ru.solrilor.notifications.webview.WebViewNavigationDecision.BLOCK
import ru.solrilor.notifications.webview.WebViewNavigationDecision.LOAD_IN_WEBVIEW
import ru.solrilor.notifications.webview.WebViewNavigationDecision.OPEN_EXTERNAL

@RunWith(RobolectricTestRunner::class)
class WebViewRulesTest {
    /**
     * Keeps singleton state from carrying over between tests.
     */
    @After
    fun tearDown() = TestSingletons.reset()

    @Test
    fun navigationEdgeCases() {
        // Relative paths and about:srcdoc stay in the WebView, and the site's scheme and host
        // match case-insensitively.
        assertEquals(LOAD_IN_WEBVIEW, WebViewNavigationPolicy.decide("/app/chat?x=1"))
        assertEquals(LOAD_IN_WEBVIEW, WebViewNavigationPolicy.decide("about:srcdoc"))
        assertEquals(LOAD_IN_WEBVIEW, WebViewNavigationPolicy.decide("HTTPS://Lessons-App.example/App"))
        // The site over plain http and any subdomain are not loaded inside the WebView but opened
        // externally.
        assertEquals(OPEN_EXTERNAL, WebViewNavigationPolicy.decide("http://lessons-app.example/app"))
        assertEquals(OPEN_EXTERNAL, WebViewNavigationPolicy.decide("https://sub.lessons-app.example/"))
        // Blank input, a data: URL even with a leading space and upper-case scheme, and an http
        // URL with no host are all blocked.
        assertEquals(BLOCK, WebViewNavigationPolicy.decide("  "))
        assertEquals(BLOCK, WebViewNavigationPolicy.decide(" DATA:text/html,x"))
        assertEquals(BLOCK, WebViewNavigationPolicy.decide("http:/no-host"))
        // A mailto link is not a safe explicit external URL, while an http URL on any host is.
        assertFalse(WebViewNavigationPolicy.isSafeExplicitExternalUrl("mailto:a@b.example"))
        assertTrue(WebViewNavigationPolicy.isSafeExplicitExternalUrl("http://any.example/x"))
    }

    @Test
    fun shellPathsAreClassifiedOnlyOnTheSiteHost() {
        // The www host counts as the site, and a relative path with a query is classified by its
        // path alone.
        assertEquals(ShellAuthPathKind.COMMERCIAL_CABINET, ShellAuthPath.classify("https://www.lessons-app.example/Parent/x"))
        assertEquals(ShellAuthPathKind.LOGOUT, ShellAuthPath.classify("/logout?next=/"))
        assertEquals(ShellAuthPathKind.ADMIN, ShellAuthPath.classify("https://lessons-app.example/admin/users"))
        assertEquals(ShellAuthPathKind.OTHER_SOLRILOR, ShellAuthPath.classify("https://lessons-app.example/applications"))
        // A foreign host gives UNKNOWN even when its path would match on the site.
        assertEquals(ShellAuthPathKind.UNKNOWN, ShellAuthPath.classify("https://evil.example/app"))
        // The login page must not start automatic push registration.
        assertFalse(ShellAuthPath.shouldAttemptAutoRegistration("https://lessons-app.example/login"))
        // Only the bare role path counts as a role root; a deeper path under it does not.
        assertTrue(ShellAuthPath.isRoleRoot("https://lessons-app.example/admin"))
        assertFalse(ShellAuthPath.isRoleRoot("https://lessons-app.example/admin/x"))
    }

    @Test
    fun backAndHandoffRules() {
        // Of the three cases, false as the second argument exits, and true with a third argument
        // of /logout also exits; only true with null goes back inside the WebView.
        assertEquals(WebViewBackDecision.EXIT_SHELL, WebViewBackPolicy.decide("https://lessons-app.example/x", false, null))
        assertEquals(WebViewBackDecision.EXIT_SHELL, WebViewBackPolicy.decide("https://lessons-app.example/x", true, "/logout"))
        assertEquals(WebViewBackDecision.GO_BACK, WebViewBackPolicy.decide("https://lessons-app.example/x", true, null))
        // A student page hands off push registration before the app goes to the background, while
        // the admin page does not.
        assertTrue(WebViewBackPolicy.shouldHandoffPushRegistrationBeforeBackground("https://lessons-app.example/student/1"))
        assertFalse(WebViewBackPolicy.shouldHandoffPushRegistrationBeforeBackground("https://lessons-app.example/admin"))
    }

    @Test
    fun recoveryRetriesTheFailedDocumentAndIgnoresErrorPages() {
        // The first URL is trimmed and preferred; a chrome-error URL in that place falls back to
        // the second.
        assertEquals(WebViewRecoveryPolicy.RetryTarget.LoadUrl("https://a.example/1"), WebViewRecoveryPolicy.resolveRetryUrl(" https://a.example/1 ", "https://a.example/2"))
        assertEquals(WebViewRecoveryPolicy.RetryTarget.LoadUrl("https://a.example/2"), WebViewRecoveryPolicy.resolveRetryUrl("chrome-error://chromewebdata/", "https://a.example/2"))
        // With no usable first URL and about:blank as the second, the target is a plain Reload.
        assertEquals(WebViewRecoveryPolicy.RetryTarget.Reload, WebViewRecoveryPolicy.resolveRetryUrl(null, "about:blank"))
        // A data: error page leaves the recovery view up, while about:srcdoc hides it.
        assertFalse(WebViewRecoveryPolicy.shouldHideRecoveryAfterPageFinished("data:text/html,ERR_FAILED"))
        assertTrue(WebViewRecoveryPolicy.shouldHideRecoveryAfterPageFinished("about:srcdoc"))
        // With the flag true, status 600 does not show recovery, and a true flag skips restoring
        // the WebView.
        assertFalse(WebViewRecoveryPolicy.shouldShowRecoveryForHttpError(true, 600))
        assertTrue(WebViewRecoveryPolicy.shouldSkipWebViewRestore(true))
    }

    @Test
    fun microphoneOriginsAndGrantedResources() {
        // The site origin is trusted with an explicit port 443, but not on port 444 or over http.
        assertTrue(WebViewMicrophonePermissionPolicy.isTrustedMicrophoneOrigin("https://lessons-app.example:443"))
        assertFalse(WebViewMicrophonePermissionPolicy.isTrustedMicrophoneOrigin("https://lessons-app.example:444"))
        assertFalse(WebViewMicrophonePermissionPolicy.isTrustedMicrophoneOrigin("http://lessons-app.example"))
        // A request for no resources is denied even from the site origin.
        assertEquals(WebViewMicrophonePermissionPolicy.Decision.DENY, WebViewMicrophonePermissionPolicy.evaluate("https://lessons-app.example", emptyArray()))
        // Video capture alone leads to nothing being granted.
        assertArrayEquals(emptyArray(), WebViewMicrophonePermissionPolicy.resourcesToGrant(arrayOf(WebViewMicrophonePermissionPolicy.RESOURCE_VIDEO_CAPTURE)))
        val session = WebViewMicrophonePermissionSession()
        var granted = 0
        // A completion before any accepted begin must not call a grant callback.
        session.completeGranted()
        assertEquals(WebViewMicrophonePermissionSession.BeginResult.ACCEPTED, session.tryBegin({ granted++ }, {}))
        session.completeGranted()
        // The second completion after one accepted begin is ignored, so the grant callback runs
        // once.
        session.completeGranted()
        assertEquals(1, granted)
    }

    @Test
    fun fileChooserLogicAndUserAgent() {
        assertEquals("image/*", WebViewFileChooserLogic.primaryAcceptMime(arrayOf("image/png", " IMAGE/jpeg")))
        assertEquals("application/pdf", WebViewFileChooserLogic.primaryAcceptMime(arrayOf(" application/pdf", "")))
        assertEquals("*/*", WebViewFileChooserLogic.primaryAcceptMime(arrayOf("")))
        assertEquals("*/*", WebViewFileChooserLogic.primaryAcceptMime(arrayOf("image/*", "application/pdf")))
        assertEquals("*/*", WebViewFileChooserLogic.primaryAcceptMime(arrayOf("application/pdf", "text/plain")))
        // The arguments are a success flag, a data URI, clip URIs and a camera URI; clip URIs win
        // over the data URI, and blank data with no clips falls back to the camera URI.
        assertArrayEquals(arrayOf("c1", "c2"), WebViewFileChooserLogic.resolveResultUris(true, "d", listOf("c1", "c2"), "cam"))
        assertArrayEquals(arrayOf("cam"), WebViewFileChooserLogic.resolveResultUris(true, " ", emptyList(), "cam"))
        // A failed result gives null, not an empty array.
        assertNull(WebViewFileChooserLogic.resolveResultUris(false, "d", emptyList(), "cam"))
        // An existing SolriLorAndroid suffix is replaced rather than appended, and both inputs are
        // trimmed; an empty agent and version give SolriLorAndroid/0.
        assertEquals("Mozilla/5.0 SolriLorAndroid/2.0", SolriLorWebViewUserAgent.withSolriLorSuffix("Mozilla/5.0 SolriLorAndroid/1.1.25 ", " 2.0 "))
        assertEquals("SolriLorAndroid/0", SolriLorWebViewUserAgent.withSolriLorSuffix("", ""))
        // A trailing slash on the origin is not doubled in the login URL.
        assertEquals("https://x.example/login", SolriLorShellUrls.loginUrl("https://x.example/"))
    }
}
