/*
 * Drives ServiceSettingsActivity under Robolectric, with the backend stub serving update files
 * from a temp folder and update work run inline. Each test starts the activity and then calls
 * settle, which idles the main looper between short sleeps so status computed on a background
 * dispatcher reaches the views. After changing state, the tests replay pause/resume so the screen
 * reads permission, account and update state again. The update test publishes manifests into the
 * stub's folder and drives the shadow DownloadManager. The install test seeds a READY update with
 * an APK file on disk.
 */
package ru.solrilor.notifications

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.solrilor.notifications.pairing.AccountConnectionStore
import ru.solrilor.notifications.restart.AppRestartIntent
import ru.solrilor.notifications.update.UpdateApkDownloader
import ru.solrilor.notifications.update.UpdatePhase
import ru.solrilor.notifications.update.UpdateStateStore
import ru.solrilor.stubs.SolriLorBackendStub
import ru.solrilor.stubs.serveApp

@RunWith(RobolectricTestRunner::class)
class ServiceSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val updatesFolder = Files.createTempDirectory("updates").toFile()
    private val backend = SolriLorBackendStub(updatesFolder)
    private lateinit var controller: ActivityController<ServiceSettingsActivity>

    init {
        // The returned registrar is not kept; only the wiring into the app matters here.
        backend.serveApp(app, updateExecutor = { it.run() })
    }

    @After
    fun tearDown() {
        backend.close()
        TestSingletons.reset()
    }

    private fun start(): ServiceSettingsActivity {
        controller = Robolectric.buildActivity(ServiceSettingsActivity::class.java).setup()
        // settle runs before returning, so the first status texts are already filled.
        return controller.get().also { it.settle() }
    }

    // Runs what the main looper has due while the Firebase status refresh finishes on the IO dispatcher.
    private fun ServiceSettingsActivity.settle() {
        // 20 rounds of 10 ms give the background work about 200 ms; the looper is idled each round
        // so posted UI updates land.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun ServiceSettingsActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun ServiceSettingsActivity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun ServiceSettingsActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun screenShowsVersionPermissionDeviceFirebaseAndAccountStatus() {
        val activity = start()
        assertEquals("Версия приложения: 1.1.25", activity.text(R.id.appVersionText))
        // Without POST_NOTIFICATIONS the status reads denied and the allow button is shown; its
        // click requests the permission.
        assertEquals(app.getString(R.string.permission_denied), activity.text(R.id.permissionStatusText))
        assertTrue(activity.visible(R.id.allowNotificationsButton))
        assertEquals(app.getString(R.string.device_ready), activity.text(R.id.deviceStatusText))
        // No FirebaseApp is configured in this run: registration ends failed.
        assertEquals(app.getString(R.string.firebase_connection_error), activity.text(R.id.firebaseStatusText))
        assertEquals(app.getString(R.string.account_not_connected), activity.text(R.id.accountStatusText))
        assertEquals(app.getString(R.string.account_hint_firebase_error), activity.text(R.id.accountHintText))

        activity.click(R.id.allowNotificationsButton)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // After that request, the resumed screen offers the system settings button, which opens
        // the app's notification settings.
        controller.pause().resume()
        activity.click(R.id.openSystemSettingsButton)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Marking the account connected, granting the permission, then resuming and settling flips
        // the permission, account and hint texts.
        AccountConnectionStore.create(app).markConnected()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller.pause().resume()
        activity.settle()
        assertEquals(app.getString(R.string.permission_granted), activity.text(R.id.permissionStatusText))
        assertEquals(app.getString(R.string.account_connected), activity.text(R.id.accountStatusText))
        assertEquals(app.getString(R.string.account_hint_connected), activity.text(R.id.accountHintText))
    }

    @Test
    fun restartButtonRelaunchesTheShellInAFreshTask() {
        val activity = start()
        activity.click(R.id.restartAppButton)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Only the bits in RESTART_FLAGS are compared, so the shell starts in a new task with the
        // old one cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and AppRestartIntent.RESTART_FLAGS)
    }

    @Test
    fun manualCheckShowsFailedUpToDateAndDownloadProgress() {
        val activity = start()
        // No manifest is published yet, so the check fails and the diagnostic names the fetch
        // failure.
        activity.click(R.id.checkUpdatesButton)
        assertEquals(app.getString(R.string.check_updates_failed), activity.text(R.id.checkUpdatesStatusText))
        assertTrue(activity.text(R.id.updateDiagnosticText).contains("MANIFEST_FETCH_FAILED"))

        // Writes the manifest the stub serves; the zero digest only fills the 64-character slot.
        fun publish(versionCode: Int) = File(updatesFolder, "android-update-manifest.json").writeText(
            """{"latestVersionCode":$versionCode,"latestVersionName":"1.1.26","minSupportedVersionCode":1,
               "apkUrl":"/downloads/android/SolriLor_$versionCode.apk","sha256":"${"0".repeat(64)}","notes":"-"}""",
        )
        // Version code 31 is not newer than the running build, so the check reports up to date.
        publish(31)
        activity.click(R.id.checkUpdatesButton)
        assertEquals(app.getString(R.string.check_updates_up_to_date), activity.text(R.id.checkUpdatesStatusText))

        // 32 is newer: the check reports the find and enqueues a download whose id the state store
        // keeps.
        publish(32)
        activity.click(R.id.checkUpdatesButton)
        assertEquals(app.getString(R.string.check_updates_found_downloading), activity.text(R.id.checkUpdatesStatusText))
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // 40 of 100 bytes while running makes the resumed screen show 40 percent.
        shadowOf(downloads.getRequest(UpdateStateStore.create(app).downloadId)).apply {
            status = DownloadManager.STATUS_RUNNING
            bytesSoFar = 40
            totalSize = 100
        }
        controller.pause().resume()
        assertEquals("Загрузка обновления: 40%", activity.text(R.id.checkUpdatesStatusText))
    }

    @Test
    fun installButtonAsksForUnknownAppsPermissionAndComesBackReady() {
        // A one-byte file at the APK path for version code 32, plus a READY record, makes the
        // screen offer installation.
        val apk = UpdateApkDownloader(app).apkFile(32).apply { writeBytes(byteArrayOf(1)) }
        val store = UpdateStateStore.create(app)
        store.savePendingUpdate(UpdatePhase.READY, 32, "1.1.26", "0".repeat(64), "https://updates.example/downloads/android/SolriLor_32.apk", 1, readyApkFileName = apk.name)
        val activity = start()
        assertEquals(app.getString(R.string.check_updates_install), activity.text(R.id.installUpdateButton))

        // Without install permission the button opens unknown-sources settings and says so in the
        // status text.
        activity.click(R.id.installUpdateButton)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertEquals(app.getString(R.string.check_updates_permission), activity.text(R.id.checkUpdatesStatusText))

        // Coming back with the permission keeps the update READY and restores the ready text.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertEquals(UpdatePhase.READY, store.phase)
        assertEquals(app.getString(R.string.check_updates_ready), activity.text(R.id.checkUpdatesStatusText))
    }
}
