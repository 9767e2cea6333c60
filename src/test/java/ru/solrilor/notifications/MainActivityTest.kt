/*
 * Drives MainActivity, the WebView shell, through Robolectric against SolriLorBackendStub, with
 * update work run inline. Each test builds a fresh activity through start, which keeps the
 * ActivityController so later steps can replay pause/resume or deliver new intents. The helpers
 * read views, click them, take the next started activity from the shadow, and fire page start and
 * finish on the real WebViewClient. Tests call the WebViewClient and WebChromeClient callbacks
 * directly with hand-built requests, errors and permission objects. They then assert on the URL
 * the shadow last loaded, the intents started, and the overlay and banner views.
 */
package ru.solrilor.notifications

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import ru.solrilor.notifications.firebase.SolriLorFirebaseMessagingService
import ru.solrilor.notifications.identity.InstallIdStore
import ru.solrilor.notifications.notifications.NotificationTapDestination
import ru.solrilor.notifications.pairing.AccountConnectionStore
import ru.solrilor.notifications.restart.AppRestartIntent
import ru.solrilor.notifications.update.UpdateApkDownloader
import ru.solrilor.notifications.update.UpdatePhase
import ru.solrilor.notifications.update.UpdateStateStore
import ru.solrilor.stubs.SolriLorBackendStub
import ru.solrilor.stubs.serveApp

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stub serves update files from the temp folder; addSession maps the session value s-anna
     * to the account anna, which the cabinet registration test expects to see linked.
     */
    private val backend = SolriLorBackendStub(Files.createTempDirectory("updates").toFile()).addSession("s-anna", "anna")
    /**
     * Opened on the same application as the activity, so phases saved here are what the update
     * banner reads after a pause/resume.
     */
    private val updates = UpdateStateStore.create(app)
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * serveApp wires the stub into the app and returns the registrar whose test hooks the cabinet
     * test polls; the executor runs each update task immediately, so banner state exists before
     * the next assertion.
     */
    private val registrar = backend.serveApp(app, updateExecutor = { it.run() })

    @After
    fun tearDown() {
        backend.close()
        // Singletons are cleared so the next test's activity does not reuse a registrar or
        // coordinator bound to this closed stub.
        TestSingletons.reset()
    }

    private fun start(intent: Intent? = null): MainActivity {
        // setup runs create, start, resume and visible, so the WebView has already loaded its
        // first URL when start returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get()
    }

    private val MainActivity.webView: WebView get() = findViewById(R.id.solriLorWebView)!!
    private val MainActivity.shadowWebView: ShadowWebView get() = shadowOf(webView)
    private fun MainActivity.text(id: Int) = findViewById<android.widget.TextView>(id)!!.text.toString()
    private fun MainActivity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call sees only
     * intents started since the previous call, and null when there are none.
     */
    private fun MainActivity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * A minimal GET with a user gesture; passing mainFrame false lets tests send subresource
     * failures that must not raise the recovery overlay.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Fires both callbacks in the order the WebView uses for a completed navigation to url.
     */
    private fun MainActivity.finishPage(url: String) {
        webView.webViewClient.onPageStarted(webView, url, null)
        webView.webViewClient.onPageFinished(webView, url)
    }

    @Test
    fun shellOpensTheEntryPageWithItsUserAgentToolbarAndProgress() {
        val activity = start()
        // The entry page is the first load, and the app marker with its version must end the user
        // agent string.
        assertEquals("https://lessons-app.example/app", activity.shadowWebView.lastLoadedUrl)
        assertTrue(activity.webView.settings.userAgentString.endsWith(" SolriLorAndroid/1.1.25"))
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertEquals(app.getString(R.string.screen_title), activity.text(R.id.shellTitleText))

        // Progress below 100 shows the bar and 100 hides it; 40 is just a mid-load value.
        activity.webView.webChromeClient!!.onProgressChanged(activity.webView, 40)
        assertTrue(activity.visible(R.id.webProgress))
        activity.webView.webChromeClient!!.onProgressChanged(activity.webView, 100)
        assertFalse(activity.visible(R.id.webProgress))

        activity.click(R.id.openServiceSettingsButton)
        assertEquals(ServiceSettingsActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun navigationKeepsTheSiteOpensOtherLinksOutsideAndBlocksTheRest() {
        val activity = start()
        val client = activity.webView.webViewClient
        // A subdomain of the site host stays inside the WebView: false lets the WebView load it
        // itself, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.lessons-app.example/student/diary")))
        assertNull(activity.nextStarted())

        // Web links to other hosts, tel and mailto are handed to the system in an intent whose
        // data is exactly the requested URL.
        for (external in listOf("https://docs.example/help", "tel:+70000000000", "mailto:help@lessons-app.example")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(external)))
            assertEquals(external, activity.nextStarted()!!.dataString)
        }
        // These schemes are consumed (true) without starting anything; the URL is the assertion
        // message, so a failure names the scheme.
        for (blocked in listOf("javascript:alert(1)", "intent://x#Intent;end", "file:///sdcard/a", "content://x/y", "blob:https://x/1", "market://details")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(blocked)))
            assertNull(blocked, activity.nextStarted())
        }

        // The bridge is fetched from the shadow by the name the shell registered it under.
        val bridge = activity.shadowWebView.getJavascriptInterface("SolriLorChatExternalBridge")
            as ru.solrilor.notifications.webview.SolriLorChatExternalBridge
        // The bridge rejects a blocked scheme and trims surrounding spaces before checking; the
        // launch only appears after the main looper runs, hence the idle before reading the
        // started intent.
        assertFalse(bridge.openExternalUrl("javascript:alert(1)"))
        assertTrue(bridge.openExternalUrl(" https://docs.example/chat-link "))
        ShadowLooper.idleMainLooper()
        assertEquals(Intent.ACTION_VIEW, activity.nextStarted()!!.action)
    }

    @Test
    fun backGoesBackInHistoryButLeavesAtRoleRootsAndAfterLogin() {
        // Each call starts a new shell, pushes the given entries with the last one as the current
        // page, then presses back through the dispatcher.
        fun backFrom(vararg history: String): MainActivity = start().apply {
            history.forEach(shadowWebView::pushEntryToHistory)
            onBackPressedDispatcher.onBackPressed()
        }
        val inChat = backFrom("https://lessons-app.example/app", "https://lessons-app.example/app/chat/1")
        assertEquals(1, inChat.shadowWebView.goBackInvocations)
        assertFalse(inChat.isFinishing)

        // When the login page is the previous entry, back must not return to it: the shell
        // finishes instead of calling goBack.
        val afterLogin = backFrom("https://lessons-app.example/login", "https://lessons-app.example/app/chat/1")
        assertEquals(0, afterLogin.shadowWebView.goBackInvocations)
        assertTrue(afterLogin.isFinishing)

        // The student section is a role root, so back leaves the app even though history exists.
        val atRoot = backFrom("https://lessons-app.example/student/x", "https://lessons-app.example/student")
        assertEquals(0, atRoot.shadowWebView.goBackInvocations)
        assertTrue(atRoot.isFinishing)
    }

    @Test
    fun recoveryOverlayShowsOnMainFrameFailuresAndItsButtonsRecover() {
        val activity = start()
        val client = activity.webView.webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Neither a failed subresource nor a 404 raised before that page started shows the
        // overlay.
        client.onReceivedError(activity.webView, request("https://lessons-app.example/img.png", mainFrame = false), error)
        client.onReceivedHttpError(activity.webView, request("https://lessons-app.example/app/x"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        assertFalse(activity.visible(R.id.recoveryOverlay))

        // A main-frame error between page start and finish raises the overlay by the time
        // onPageFinished returns.
        activity.webView.webViewClient.onPageStarted(activity.webView, "https://lessons-app.example/app/x", null)
        client.onReceivedError(activity.webView, request("https://lessons-app.example/app/x"), error)
        client.onPageFinished(activity.webView, "https://lessons-app.example/app/x")
        assertTrue(activity.visible(R.id.recoveryOverlay))
        assertEquals(app.getString(R.string.recovery_title), activity.text(R.id.recoveryTitle))

        // Loading another URL first proves that Reload reopens the failed page, not whatever was
        // loaded last.
        activity.webView.loadUrl("https://lessons-app.example/elsewhere")
        activity.click(R.id.recoveryReloadButton)
        assertEquals("https://lessons-app.example/app/x", activity.shadowWebView.lastLoadedUrl)
        // A clean finish of the same page hides the overlay again.
        activity.finishPage("https://lessons-app.example/app/x")
        assertFalse(activity.visible(R.id.recoveryOverlay))

        // Unlike the earlier 404, this 503 for the main frame shows the overlay straight away.
        client.onReceivedHttpError(activity.webView, request("https://lessons-app.example/app"), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        assertTrue(activity.visible(R.id.recoveryOverlay))
        activity.webView.loadUrl("https://lessons-app.example/other")
        activity.click(R.id.recoveryHomeButton)
        assertEquals("https://lessons-app.example/app", activity.shadowWebView.lastLoadedUrl)
        activity.click(R.id.recoveryServiceButton)
        assertEquals(ServiceSettingsActivity::class.java.name, activity.nextStarted()!!.component!!.className)
        // The restart intent must carry every RESTART_FLAGS bit; the mask ignores any other flags.
        activity.click(R.id.recoveryRestartButton)
        assertEquals(AppRestartIntent.RESTART_FLAGS, activity.nextStarted()!!.flags and AppRestartIntent.RESTART_FLAGS)
    }

    @Test
    fun notificationTapOpensItsDestinationInANewOrRunningShell() {
        // buildTapIntent wraps the destination for MainActivity; launching with it opens that page
        // instead of the entry page.
        val tap = NotificationTapDestination.buildTapIntent(app, Uri.parse("https://lessons-app.example/parent/news/3"))
        val activity = start(tap)
        assertEquals("https://lessons-app.example/parent/news/3", activity.shadowWebView.lastLoadedUrl)

        // newIntent reaches the already running shell, which loads the new destination in place.
        controller.newIntent(NotificationTapDestination.buildTapIntent(app, Uri.parse("https://lessons-app.example/app/chat/9")))
        assertEquals("https://lessons-app.example/app/chat/9", activity.shadowWebView.lastLoadedUrl)
        // A destination on another host is not opened; the shell falls back to the entry page.
        controller.newIntent(NotificationTapDestination.buildTapIntent(app, Uri.parse("https://evil.example/app/chat/9")))
        assertEquals("https://lessons-app.example/app", activity.shadowWebView.lastLoadedUrl)
    }

    @Test
    fun cabinetPageRegistersTheDeviceOnceTheFidIsReadyAndLogoutRevokesIt() {
        // With Firebase configured, registration has to wait for a FID delivered through
        // onRegistered.
        FirebaseApp.initializeApp(app)
        val accounts = AccountConnectionStore.create(app)
        val activity = start()
        val installId = InstallIdStore.create(app).getOrCreate()
        // This session cookie is what the stub maps to the account anna.
        CookieManager.getInstance().setCookie("https://lessons-app.example", "tp_session=s-anna")

        // Finishing a cabinet page starts registration; with no FID yet, the worker stops with the
        // request still pending and nothing linked.
        activity.finishPage("https://lessons-app.example/student")
        waitFor { !registrar.isWorkerActiveForTests() }
        assertTrue(registrar.hasPendingForTests())
        assertNull(backend.linkedAccount(installId))

        // Delivering the FID through the messaging service lets the pending request complete: the
        // install is linked to anna and the account is marked connected.
        Robolectric.setupService(SolriLorFirebaseMessagingService::class.java).onRegistered("fid-1")
        waitFor { backend.linkedAccount(installId) == "anna" && !registrar.hasPendingForTests() }
        assertTrue(accounts.isConnected())

        // With the cookie gone, the logout page revokes the link; the registrar's generation is
        // expected to be 2 after this register and revoke pair.
        CookieManager.getInstance().removeAllCookies(null)
        activity.finishPage("https://lessons-app.example/logout")
        waitFor { backend.linkedAccount(installId) == null && !accounts.isConnected() }
        assertEquals(2L, registrar.currentGenerationForTests())
    }

    @Test
    fun notificationBannerRequestsThePermissionOrOpensSettings() {
        val activity = start()
        // Without POST_NOTIFICATIONS the banner is shown, and its first action asks for the
        // permission.
        assertTrue(activity.visible(R.id.notificationBanner))
        assertEquals(app.getString(R.string.notification_banner_action), activity.text(R.id.notificationBannerAction))
        activity.click(R.id.notificationBannerAction)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // Asked once and refused for good: the banner sends the user to the system settings.
        controller.pause().resume()
        // After the resume the label changes to the settings action, and the click opens the app's
        // notification settings.
        assertEquals(app.getString(R.string.open_system_settings), activity.text(R.id.notificationBannerAction))
        activity.click(R.id.notificationBannerAction)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, activity.nextStarted()!!.action)

        // Once the permission is granted, the next resume hides the banner.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller.pause().resume()
        assertFalse(activity.visible(R.id.notificationBanner))
    }

    @Test
    fun updateBannerFollowsThePhaseAndRunsItsAction() {
        val activity = start()
        // With no saved update there is no banner.
        assertFalse(activity.visible(R.id.updateBanner))

        // DOWNLOADING shows progress text with no action button; the 64 characters only fill the
        // length of a SHA-256 hex digest.
        updates.savePendingUpdate(UpdatePhase.DOWNLOADING, 32, "1.1.26", "a".repeat(64), "https://updates.example/downloads/android/SolriLor_32.apk", 20)
        controller.pause().resume()
        assertEquals(app.getString(R.string.update_banner_downloading), activity.text(R.id.updateBannerText))
        assertFalse(activity.visible(R.id.updateBannerAction))

        // READY with an APK file present shows the version; without install permission the action
        // opens unknown-sources settings and relabels itself.
        updates.markReady("SolriLor_32.apk")
        UpdateApkDownloader(app).apkFile(32).writeBytes(byteArrayOf(1))
        controller.pause().resume()
        assertEquals(app.getString(R.string.update_banner_ready_with_version, "1.1.26"), activity.text(R.id.updateBannerText))
        activity.click(R.id.updateBannerAction)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.nextStarted()!!.action)
        assertEquals(app.getString(R.string.update_banner_action_settings), activity.text(R.id.updateBannerAction))

        // Granting install permission and resuming keeps the phase READY.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertEquals(UpdatePhase.READY, updates.phase)

        // A failed download shows its message, and tapping the banner itself dismisses it.
        updates.markFailed(UpdatePhase.FAILED_DOWNLOAD)
        controller.pause().resume()
        assertEquals(app.getString(R.string.update_banner_failed_download), activity.text(R.id.updateBannerText))
        activity.click(R.id.updateBanner)
        assertFalse(activity.visible(R.id.updateBanner))
    }

    @Test
    fun microphoneIsGrantedToTheSiteAfterRecordAudioOneRequestAtATime() {
        val activity = start()
        val chrome = activity.webView.webChromeClient!!
        val outcomes = mutableListOf<String>()
        fun permissionRequest(origin: String, vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(*resources)
            override fun grant(granted: Array<String>) { outcomes += "grant:" + granted.joinToString() }
            override fun deny() { outcomes += "deny" }
        }
        // Audio from another origin and video alone from the site are both denied at once.
        chrome.onPermissionRequest(permissionRequest("https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(permissionRequest("https://lessons-app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        assertEquals(listOf("deny", "deny"), outcomes)

        // Audio together with video is denied; audio alone asks the system for RECORD_AUDIO and is
        // held, so no outcome is added yet.
        chrome.onPermissionRequest(permissionRequest("https://lessons-app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(permissionRequest("https://lessons-app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        assertEquals(listOf("deny", "deny", "deny"), outcomes)

        // Exactly one RECORD_AUDIO request is outstanding; granting it and returning the result
        // grants the held page request audio capture only.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("grant:" + PermissionRequest.RESOURCE_AUDIO_CAPTURE, outcomes.last())
    }

    @Test
    fun fileChooserGivesThePageExactlyOneAnswer() {
        val activity = start()
        val chrome = activity.webView.webChromeClient!!
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // Every answer the page receives is recorded, so the list shows exactly one entry per
        // chooser.
        val callback = ValueCallback<Array<Uri>?> { answers += it?.toList() }

        // true tells the WebView the shell took the request; it opens a system chooser titled from
        // resources.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(app.getString(R.string.webview_file_chooser_title), chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val picked = Uri.parse("content://media/external/images/1")
        // An OK result with data answers with that single URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf<List<Uri>?>(listOf(picked)), answers)

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params))
        // A cancelled chooser still answers, with null, rather than leaving the page's request
        // unanswered.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), null), answers)
    }
}
