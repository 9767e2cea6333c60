/*
 * Drives UpdateCoordinator end to end under Robolectric. The backend stub serves a manifest
 * written into a temp folder, DownloadManager is Robolectric's shadow, and a mocked PackageManager
 * answers the verifier's archive parsing. The executor runs tasks inline, so every callback has
 * fired before its call returns. A clock offset moves time forward for the throttle and stall
 * checks. The tests follow a pending update through checking, downloading, verification, install
 * permission and installer launch, and also check that an update the installed version already
 * reached is cleared.
 */
package ru.solrilor.notifications.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.content.FileProvider
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.solrilor.notifications.TestSingletons
import ru.solrilor.stubs.SolriLorBackendStub

@RunWith(RobolectricTestRunner::class)
class UpdateCoordinatorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stub serves files from this folder; publish writes the manifest here, and tests delete
     * it to make the fetch fail.
     */
    private val updatesFolder = Files.createTempDirectory("updates").toFile()
    private val backend = SolriLorBackendStub(updatesFolder)
    /**
     * Tests read the download id the coordinator stored through this store and seed pending
     * updates into it.
     */
    private val store = UpdateStateStore.create(app)
    /**
     * Mocked so each test chooses what archive parsing returns; left unstubbed, Mockito returns
     * null.
     */
    private val parser = mock(PackageManager::class.java)
    /**
     * nowMs adds this to the real clock, so tests move time forward without sleeping.
     */
    private var clockOffsetMs = 0L
    private var changes = 0
    private val coordinator = UpdateCoordinator(
        app,
        manifestClient = UpdateManifestClient(UpdateManifestParser.DEFAULT_HTTPS_ORIGIN, openConnection = backend::openConnection),
        verifier = ApkArchiveVerifier(parser),
        executor = { it.run() },
        nowMs = { System.currentTimeMillis() + clockOffsetMs },
    ).apply {
        // Counts state-change notifications; one test only checks that some arrived.
        listener = object : UpdateCoordinator.Listener {
            override fun onUpdateStateChanged() {
                changes++
            }
        }
    }
    /**
     * The published APK bytes. publish hashes them by default, so a download of exactly these
     * bytes passes the hash check.
     */
    private val apkBytes = "release 1.1.26".toByteArray()
    private val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @After
    fun tearDown() {
        backend.close()
        TestSingletons.reset()
    }

    /**
     * Writes a manifest for the given version code and hash. minSupportedVersionCode stays 20, and
     * the APK path follows the version code.
     */
    private fun publish(versionCode: Int = 32, sha256: String = sha(apkBytes)) = File(updatesFolder, "android-update-manifest.json").writeText(
        """{"latestVersionCode":$versionCode,"latestVersionName":"1.1.26","minSupportedVersionCode":20,
           "apkUrl":"/downloads/android/SolriLor_$versionCode.apk","sha256":"$sha256","notes":"Исправления"}""",
    )

    /**
     * Writes the bytes to a temp file and hashes it, because ApkSha256 works on a File.
     */
    private fun sha(bytes: ByteArray) = File.createTempFile("apk", null).apply { writeBytes(bytes) }.let(ApkSha256::hexOfFile)

    /**
     * The inline executor has already set the outcome; the !! fails the test if the callback never
     * ran.
     */
    private fun manualCheck(): ManualUpdateCheckOutcome {
        var outcome: ManualUpdateCheckOutcome? = null
        coordinator.requestManualCheck { outcome = it }
        return outcome!!
    }

    private fun refresh(): UpdateForegroundSnapshot {
        var snapshot: UpdateForegroundSnapshot? = null
        coordinator.refreshForegroundState { snapshot = it }
        return snapshot!!
    }

    /**
     * Publishes version 32, expects the check to enqueue a download, and finds that request by the
     * download id the coordinator stored.
     */
    private fun startDownload(): ShadowRequestHandle {
        publish()
        assertEquals(ManualUpdateCheckOutcome.UPDATE_FOUND, manualCheck())
        return ShadowRequestHandle(downloads.getRequest(store.downloadId))
    }

    /**
     * Wraps the shadow request so a test can complete the download by hand.
     */
    private inner class ShadowRequestHandle(val request: DownloadManager.Request) {
        val shadow = shadowOf(request)

        /**
         * Writes the bytes to the request's destination and marks the shadow download successful
         * with matching sizes, so the next refresh sees a finished file.
         */
        fun finish(bytes: ByteArray) {
            File(shadow.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            shadow.status = DownloadManager.STATUS_SUCCESSFUL
            shadow.bytesSoFar = bytes.size.toLong()
            shadow.totalSize = bytes.size.toLong()
        }
    }

    @Test
    fun manualCheckFindsTheUpdateAndEnqueuesItsDownload() {
        val download = startDownload()

        // The relative apkUrl is resolved against the update origin.
        assertEquals("https://updates.example/downloads/android/SolriLor_32.apk", download.shadow.uri.toString())
        assertEquals(UpdatePhase.DOWNLOADING, coordinator.currentPhase())
        assertEquals("1.1.26", coordinator.expectedVersionName())
        assertEquals(UpdateDiagnosticStage.DOWNLOAD_ENQUEUED, coordinator.diagnosticSnapshot()!!.stage)
        assertTrue(changes > 0)
        // While downloading, a new check is refused.
        assertEquals(ManualUpdateCheckOutcome.ALREADY_IN_PROGRESS, manualCheck())
        // Two checks, but only one request is enqueued.
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun manualCheckAnswersUpToDateOrFailed() {
        // Version 31 is not newer than the installed version, so the check reports UP_TO_DATE and
        // nothing is downloaded.
        publish(versionCode = 31)
        assertEquals(ManualUpdateCheckOutcome.UP_TO_DATE, manualCheck())
        assertEquals(UpdatePhase.IDLE, coordinator.currentPhase())
        assertEquals(UpdateDiagnosticStage.NO_UPDATE, coordinator.diagnosticSnapshot()!!.stage)

        // A three-character hash makes the manifest invalid, which is reported as MANIFEST_INVALID
        // rather than a fetch failure.
        publish(sha256 = "abc")
        assertEquals(ManualUpdateCheckOutcome.FAILED, manualCheck())
        assertEquals(UpdateDiagnosticStage.MANIFEST_INVALID, coordinator.diagnosticSnapshot()!!.stage)

        // With no manifest served, the fetch fails. The phase stays IDLE, and none of the three
        // checks enqueued a download.
        File(updatesFolder, "android-update-manifest.json").delete()
        assertEquals(ManualUpdateCheckOutcome.FAILED, manualCheck())
        assertEquals(UpdateDiagnosticStage.MANIFEST_FETCH_FAILED, coordinator.diagnosticSnapshot()!!.stage)
        assertEquals(UpdatePhase.IDLE, coordinator.currentPhase())
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun automaticCheckRunsAtMostOncePerHour() {
        publish(versionCode = 31)
        // The first refresh runs an automatic check.
        refresh()
        assertEquals(UpdateDiagnosticStage.NO_UPDATE, coordinator.diagnosticSnapshot()!!.stage)

        // The manifest is gone, but 59 minutes later the stage still reads NO_UPDATE, so no fetch
        // was made.
        File(updatesFolder, "android-update-manifest.json").delete()
        clockOffsetMs = 59 * 60 * 1000L
        refresh()
        assertEquals(UpdateDiagnosticStage.NO_UPDATE, coordinator.diagnosticSnapshot()!!.stage)

        // At 61 minutes the check runs again and now fails to fetch.
        clockOffsetMs = 61 * 60 * 1000L
        refresh()
        assertEquals(UpdateDiagnosticStage.MANIFEST_FETCH_FAILED, coordinator.diagnosticSnapshot()!!.stage)
    }

    @Test
    fun downloadReportsProgressThenFailsWhenStalled() {
        val download = startDownload()
        // 50 of 200 bytes gives 25 percent.
        download.shadow.status = DownloadManager.STATUS_RUNNING
        download.shadow.bytesSoFar = 50
        download.shadow.totalSize = 200

        val running = refresh()
        assertEquals(UpdatePhase.DOWNLOADING, running.phase)
        assertEquals(25, running.progressPercent)
        assertEquals(UpdateDiagnosticStage.DOWNLOAD_RUNNING, running.diagnosticSnapshot!!.stage)
        assertEquals(25, coordinator.currentDownloadProgressPercent())

        // With no bytes and the clock past the stall threshold, the refresh fails the download as
        // stalled, and progress is no longer reported.
        download.shadow.bytesSoFar = 0
        clockOffsetMs = UpdateConstants.DOWNLOAD_STALL_THRESHOLD_MS + 1_000L
        val stalled = refresh()
        assertEquals(UpdatePhase.FAILED_DOWNLOAD, stalled.phase)
        assertEquals(UpdateDiagnosticStage.DOWNLOAD_STALLED, stalled.diagnosticSnapshot!!.stage)
        assertNull(coordinator.currentDownloadProgressPercent())

        // Dismissing the failure returns the phase to IDLE.
        coordinator.dismissFailure()
        assertEquals(UpdatePhase.IDLE, coordinator.currentPhase())
    }

    @Test
    fun finishedDownloadFailsVerificationOnHashAndOnSigner() {
        // Wrong bytes fail the hash check.
        startDownload().finish("tampered".toByteArray())
        refresh()
        assertEquals(UpdatePhase.FAILED_VERIFICATION, coordinator.currentPhase())
        assertEquals(UpdateDiagnosticStage.VERIFICATION_FAILED, coordinator.diagnosticSnapshot()!!.stage)

        // The hash matches, but the parsed archive is signed by another key.
        coordinator.dismissFailure()
        // The package and version are right, but the signature comes from an unknown key.
        val signedByOther = PackageInfo().apply {
            packageName = "ru.solrilor.notifications"
            longVersionCode = 32
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        }
        // From here on, every archive parse returns this package info.
        `when`(parser.getPackageArchiveInfo(anyString(), any(PackageManager.PackageInfoFlags::class.java))).thenReturn(signedByOther)
        val download = startDownload()
        download.finish(apkBytes)
        val apk = File(download.shadow.destination.path!!)
        // Called directly with the correct hash, expected version 32 and installed 31, the
        // verifier reports signer_mismatch.
        assertEquals(ApkVerificationResult.Failed("signer_mismatch"), ApkArchiveVerifier(parser).verify(apk, sha(apkBytes), 32, 31))
        refresh()
        assertEquals(UpdatePhase.FAILED_VERIFICATION, coordinator.currentPhase())
        // A failed verification deletes the downloaded file.
        assertFalse(apk.exists())
    }

    @Test
    fun installFromReadyGoesThroughUnknownAppsSettingsThenTheInstaller() {
        // Seeds a READY update whose APK already sits at the downloader's file for version 32, so
        // no download is needed.
        val apk = UpdateApkDownloader(app).apkFile(32).apply { writeBytes(apkBytes) }
        store.savePendingUpdate(UpdatePhase.READY, 32, "1.1.26", sha(apkBytes), "https://updates.example/downloads/android/SolriLor_32.apk", 20, readyApkFileName = apk.name)

        // Package installs are not allowed yet, so the coordinator first asks for the unknown-apps
        // setting.
        assertEquals(UpdateInstallPrepResult.NeedUnknownAppsPermission, coordinator.onCustomerInstallRequested())
        assertEquals(UpdatePhase.INSTALL_PERMISSION_REQUIRED, coordinator.currentPhase())
        // Returning from settings without the permission keeps the phase unchanged.
        coordinator.onUnknownAppsSettingsReturned()
        assertEquals(UpdatePhase.INSTALL_PERMISSION_REQUIRED, coordinator.currentPhase())

        val packages = shadowOf(app.packageManager)
        packages.setCanRequestPackageInstalls(true)
        // Once the permission is granted, returning moves the update back to READY.
        coordinator.onUnknownAppsSettingsReturned()
        assertEquals(UpdatePhase.READY, coordinator.currentPhase())

        // An activity is registered for this view intent on the FileProvider URI and APK type, so
        // the installer intent resolves.
        val uri = FileProvider.getUriForFile(app, UpdateConstants.FILE_PROVIDER_AUTHORITY, apk)
        packages.addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, UpdateConstants.APK_MIME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "installer"; name = "Install" } },
        )
        val prep = coordinator.onCustomerInstallRequested() as UpdateInstallPrepResult.LaunchInstaller
        assertEquals(uri, prep.intent.data)
        assertEquals(UpdateConstants.APK_MIME, prep.intent.type)
        // The installer is granted read access to the content URI.
        assertTrue(prep.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun pendingUpdateThatTheInstalledVersionReachedIsCleared() {
        // A READY update for version 31, which the installed version has already reached.
        store.savePendingUpdate(UpdatePhase.READY, 31, "1.1.25", sha(apkBytes), "https://updates.example/downloads/android/SolriLor_31.apk", 20)
        // Set so the test can check that clearing the update keeps the check time.
        store.lastCheckAtMs = System.currentTimeMillis()
        val snapshot = refresh()
        assertEquals(UpdatePhase.IDLE, snapshot.phase)
        assertEquals(-1, store.expectedVersionCode)
        assertTrue(store.lastCheckAtMs > 0)
    }
}
