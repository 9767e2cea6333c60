package ru.solrilor.stubs

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import java.nio.file.Files
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.solrilor.notifications.BuildConfig
import ru.solrilor.notifications.MainActivity
import ru.solrilor.notifications.R
import ru.solrilor.notifications.ServiceSettingsActivity
import ru.solrilor.notifications.firebase.FcmRegistrationStore
import ru.solrilor.notifications.firebase.SolriLorFirebaseMessagingService
import ru.solrilor.notifications.identity.InstallIdStore
import ru.solrilor.notifications.pairing.AccountConnectionStore
import ru.solrilor.notifications.registration.AutoPushRegistrationCoordinator
import ru.solrilor.notifications.registration.AutoPushRegistrationStateStore
import ru.solrilor.notifications.registration.DurableAutoPushRegistrar
import ru.solrilor.notifications.registration.PushDeviceApiClient
import ru.solrilor.notifications.update.UpdateCoordinator
import ru.solrilor.notifications.update.UpdateManifestClient
import ru.solrilor.notifications.update.UpdateManifestParser

/**
 * The start command (see README): runs the app in its host here, Robolectric, with the backend
 * stand-in, the way a phone would open it, and prints what its two screens show. It does the
 * host's part only: Firebase's init provider (Robolectric starts no providers), FCM delivering
 * the FID, and the WebView finishing the entry page with the user's session cookie. Not part of
 * the test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartSolriLor {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val updates = Files.createTempDirectory("solrilor-updates").toFile()
        updates.resolve("android-update-manifest.json").writeText(
            """{"latestVersionCode":32,"latestVersionName":"1.1.26","minSupportedVersionCode":20,
               "apkUrl":"/downloads/android/SolriLor_32.apk","sha256":"${"0".repeat(64)}","notes":"Исправления"}""",
        )
        val backend = SolriLorBackendStub(updates).addSession("demo-session", "demo-account")

        FirebaseApp.initializeApp(app)
        val registrar = backend.serveApp(app, Executors.newSingleThreadExecutor())
        Robolectric.setupService(SolriLorFirebaseMessagingService::class.java).onRegistered("demo-fid")

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = main.findViewById<WebView>(R.id.solriLorWebView)!!
        val entry = shadowOf(webView).lastLoadedUrl
        CookieManager.getInstance().setCookie(entry, "tp_session=demo-session")
        webView.webViewClient.onPageStarted(webView, entry, null)
        webView.webViewClient.onPageFinished(webView, entry)
        settle { !registrar.hasPendingForTests() && !registrar.isWorkerActiveForTests() }
        settle { UpdateCoordinator.getInstance(app).diagnosticSnapshot() != null }

        println("== Main screen (MainActivity)")
        println("WebView: $entry")
        println("User agent: ${webView.settings.userAgentString}")
        print(main.findViewById(R.id.shellToolbar)!!)
        print(main.findViewById(R.id.notificationBanner)!!)
        print(main.findViewById(R.id.updateBanner)!!)

        val settings = Robolectric.buildActivity(ServiceSettingsActivity::class.java).setup().get()
        settle { settings.findViewById<TextView>(R.id.firebaseStatusText)!!.text != app.getString(R.string.firebase_connecting) }
        println("== Service settings (ServiceSettingsActivity)")
        print(settings.findViewById(android.R.id.content)!!)
        backend.close()
    }

    private fun settle(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
    }

    // Prints each shown text and button of a view tree, one a line.
    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            println((if (view is com.google.android.material.button.MaterialButton) "  [${view.text}]" else "  ${view.text}").replace("\n", "\n  "))
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}

/**
 * Points the registrar's and the update coordinator's clients at [this] backend through their
 * `openConnection`, as the start and the tests do. FCM's part (the FID) is left to the caller.
 */
fun SolriLorBackendStub.serveApp(app: Application, updateExecutor: Executor): DurableAutoPushRegistrar {
    UpdateCoordinator.setInstanceForTests(
        UpdateCoordinator(
            app,
            manifestClient = UpdateManifestClient(UpdateManifestParser.DEFAULT_HTTPS_ORIGIN, openConnection = ::openConnection),
            executor = updateExecutor,
        ),
    )
    val registrar = DurableAutoPushRegistrar(
        enabled = true,
        coordinator = AutoPushRegistrationCoordinator(
            enabled = true,
            httpsOrigin = BuildConfig.SOLRILOR_HTTPS_ORIGIN,
            appVersion = BuildConfig.VERSION_NAME,
            installIdStore = InstallIdStore.create(app),
            fcmStore = FcmRegistrationStore.getInstance(app),
            accountConnectionStore = AccountConnectionStore.create(app),
            stateStore = AutoPushRegistrationStateStore.create(app),
            apiClient = PushDeviceApiClient(BuildConfig.SOLRILOR_HTTPS_ORIGIN, openConnection = ::openConnection),
            ensureFcmRegistered = {},
        ),
    )
    DurableAutoPushRegistrar.setInstanceForTests(registrar)
    return registrar
}
