package ru.solrilor.notifications.update

import android.content.Context
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import ru.solrilor.notifications.BuildConfig

/**
 * In-app update flow: manifest check, APK download through DownloadManager, verification and
 * install. State lives in [UpdateStateStore]; network and file work runs on [executor].
 */
class UpdateCoordinator(
    private val context: Context,
    private val store: UpdateStateStore = UpdateStateStore.create(context),
    private val manifestClient: UpdateManifestClient =
        UpdateManifestClient(UpdateManifestParser.DEFAULT_HTTPS_ORIGIN),
    private val downloader: UpdateApkDownloader = UpdateApkDownloader(context),
    private val verifier: ApkArchiveVerifier = ApkArchiveVerifier(context.packageManager),
    private val installedVersionCode: Int = BuildConfig.VERSION_CODE,
    private val executor: Executor = Executors.newSingleThreadExecutor(),
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    interface Listener {
        fun onUpdateStateChanged()
    }

    /** Called on any thread after each state change. */
    @Volatile
    var listener: Listener? = null

    private val checkInFlight = AtomicBoolean(false)

    fun currentPhase(): UpdatePhase = store.phase

    fun expectedVersionName(): String? = store.expectedVersionName

    fun currentDownloadProgressPercent(): Int? =
        if (store.phase == UpdatePhase.DOWNLOADING) store.getDiagnosticSnapshot()?.progressPercent() else null

    fun diagnosticSnapshot(): UpdateDiagnosticSnapshot? = store.getDiagnosticSnapshot()

    /** Tracks the download, runs the throttled automatic check, then reports the state. */
    internal fun refreshForegroundState(onResult: (UpdateForegroundSnapshot) -> Unit) {
        executor.execute {
            trackDownload()
            runCheck(force = false)
            onResult(UpdateForegroundSnapshot(store.phase, store.getDiagnosticSnapshot(), currentDownloadProgressPercent()))
        }
    }

    fun requestManualCheck(onResult: (ManualUpdateCheckOutcome) -> Unit) {
        executor.execute {
            val outcome = when (runCheck(force = true)) {
                CheckOutcome.IN_FLIGHT_SKIPPED, CheckOutcome.BUSY_SKIPPED -> ManualUpdateCheckOutcome.ALREADY_IN_PROGRESS
                CheckOutcome.UPDATE_STARTED -> ManualUpdateCheckOutcome.UPDATE_FOUND
                CheckOutcome.UP_TO_DATE, CheckOutcome.THROTTLED -> ManualUpdateCheckOutcome.UP_TO_DATE
                CheckOutcome.FAILED -> ManualUpdateCheckOutcome.FAILED
            }
            onResult(outcome)
        }
    }

    fun onCustomerInstallRequested(): UpdateInstallPrepResult {
        val phase = store.phase
        if (phase != UpdatePhase.READY && phase != UpdatePhase.INSTALL_PERMISSION_REQUIRED) {
            return UpdateInstallPrepResult.Failed("not_ready")
        }
        val apk = File(downloader.updatesDirectory(), store.readyApkFileName.orEmpty())
        val result = UpdateInstallHelper.prepareInstaller(context, apk)
        when (result) {
            UpdateInstallPrepResult.NeedUnknownAppsPermission -> {
                store.markInstallPermissionRequired()
                record(UpdateDiagnosticStage.INSTALL_PERMISSION_REQUIRED)
            }
            is UpdateInstallPrepResult.Failed -> record(UpdateDiagnosticStage.INSTALL_PREPARATION_FAILED)
            is UpdateInstallPrepResult.LaunchInstaller -> Unit
        }
        return result
    }

    /** Back from the unknown-apps settings: with the permission granted, the update is READY again. */
    fun onUnknownAppsSettingsReturned() {
        if (store.phase != UpdatePhase.INSTALL_PERMISSION_REQUIRED) return
        if (UpdateInstallPermissionDecision.needsSettings(UpdateInstallHelper.canRequestPackageInstalls(context))) return
        store.phase = UpdatePhase.READY
        record(UpdateDiagnosticStage.READY)
    }

    /** Clears a failed download or verification, so the banner hides and a new check may run. */
    fun dismissFailure() {
        val phase = store.phase
        if (phase != UpdatePhase.FAILED_DOWNLOAD && phase != UpdatePhase.FAILED_VERIFICATION) return
        downloader.deleteStaleApks(keepVersionCode = null)
        store.clearPendingKeepThrottle()
        notifyListener()
    }

    private fun start() {
        executor.execute {
            // A check cannot be in flight in a new process: a stored CHECKING is left over.
            if (store.phase == UpdatePhase.CHECKING) store.phase = UpdatePhase.IDLE
            trackDownload()
        }
    }

    private fun runCheck(force: Boolean): CheckOutcome {
        if (!checkInFlight.compareAndSet(false, true)) return CheckOutcome.IN_FLIGHT_SKIPPED
        try {
            val phase = store.phase
            if (phase == UpdatePhase.DOWNLOADING || phase == UpdatePhase.READY ||
                phase == UpdatePhase.INSTALL_PERMISSION_REQUIRED
            ) {
                return CheckOutcome.BUSY_SKIPPED
            }
            if (UpdateCheckThrottle.shouldSkipBecauseFresh(force, store.lastCheckAtMs, nowMs())) {
                return CheckOutcome.THROTTLED
            }
            store.lastCheckAtMs = nowMs()
            store.phase = UpdatePhase.CHECKING
            record(UpdateDiagnosticStage.MANIFEST_CHECK)

            val raw = when (val fetched = manifestClient.fetchRaw()) {
                is UpdateManifestFetchResult.Ok -> fetched.rawJson
                is UpdateManifestFetchResult.Error -> {
                    record(UpdateDiagnosticStage.MANIFEST_FETCH_FAILED)
                    return CheckOutcome.FAILED
                }
            }
            val manifest = when (val parsed = UpdateManifestParser.parse(raw)) {
                is UpdateManifestParseResult.Ok -> parsed.manifest
                is UpdateManifestParseResult.Error -> {
                    record(UpdateDiagnosticStage.MANIFEST_INVALID)
                    return CheckOutcome.FAILED
                }
            }
            record(UpdateDiagnosticStage.MANIFEST_OK, manifest)
            if (UpdateDecision.availability(installedVersionCode, manifest.latestVersionCode) ==
                UpdateAvailability.NO_UPDATE
            ) {
                record(UpdateDiagnosticStage.NO_UPDATE, manifest)
                return CheckOutcome.UP_TO_DATE
            }
            record(UpdateDiagnosticStage.UPDATE_AVAILABLE, manifest)

            downloader.deleteStaleApks(keepVersionCode = null)
            val downloadId = downloader.enqueue(
                manifest.apkHttpsUrl,
                manifest.latestVersionCode,
                manifest.latestVersionName,
            )
            store.savePendingUpdate(
                phase = if (downloadId == null) UpdatePhase.FAILED_DOWNLOAD else UpdatePhase.DOWNLOADING,
                expectedVersionCode = manifest.latestVersionCode,
                expectedVersionName = manifest.latestVersionName,
                expectedSha256 = manifest.sha256,
                apkHttpsUrl = manifest.apkHttpsUrl,
                minSupportedVersionCode = manifest.minSupportedVersionCode,
                downloadId = downloadId ?: -1L,
            )
            if (downloadId == null) {
                record(UpdateDiagnosticStage.DOWNLOAD_FAILED)
                return CheckOutcome.FAILED
            }
            record(UpdateDiagnosticStage.DOWNLOAD_ENQUEUED)
            return CheckOutcome.UPDATE_STARTED
        } finally {
            // Every other change has told the listener already; a skipped check changed nothing.
            if (store.phase == UpdatePhase.CHECKING) {
                store.phase = UpdatePhase.IDLE
                notifyListener()
            }
            checkInFlight.set(false)
        }
    }

    private fun trackDownload() {
        val expectedVersionCode = store.expectedVersionCode
        if (expectedVersionCode > 0 &&
            UpdateDecision.shouldClearStalePending(installedVersionCode, expectedVersionCode)
        ) {
            downloader.remove(store.downloadId)
            downloader.deleteStaleApks(keepVersionCode = null)
            UpdateNotificationHelper.cancelUpdateReady(context)
            store.clearPendingKeepThrottle()
            notifyListener()
            return
        }
        if (store.phase != UpdatePhase.DOWNLOADING) return

        val downloadId = store.downloadId
        val query = downloader.query(downloadId)
        if (UpdateStallPolicy.shouldFailAsStalled(
                phase = UpdatePhase.DOWNLOADING,
                downloadStartedAtMs = store.downloadStartedAtMs,
                nowMs = nowMs(),
                queryStatus = query.status,
                bytesDownloaded = query.bytesDownloaded,
            )
        ) {
            downloader.remove(downloadId)
            store.markFailed(UpdatePhase.FAILED_DOWNLOAD)
            record(UpdateDiagnosticStage.DOWNLOAD_STALLED, query = query, downloadId = downloadId)
            return
        }
        when (query.status) {
            DownloadQueryStatus.PENDING -> record(UpdateDiagnosticStage.DOWNLOAD_PENDING, query = query)
            DownloadQueryStatus.RUNNING -> record(UpdateDiagnosticStage.DOWNLOAD_RUNNING, query = query)
            DownloadQueryStatus.UNKNOWN -> record(UpdateDiagnosticStage.DOWNLOAD_UNKNOWN, query = query)
            DownloadQueryStatus.FAILED -> {
                store.markFailed(UpdatePhase.FAILED_DOWNLOAD)
                record(UpdateDiagnosticStage.DOWNLOAD_FAILED, query = query, downloadId = downloadId)
            }
            DownloadQueryStatus.SUCCESSFUL -> verifyDownload(query)
        }
    }

    private fun verifyDownload(query: DownloadQueryResult) {
        record(UpdateDiagnosticStage.VERIFYING, query = query)
        val expectedVersionCode = store.expectedVersionCode
        val apk = downloader.resolveDownloadedFile(expectedVersionCode, query.localUri)
        val result = if (apk == null) {
            ApkVerificationResult.Failed("missing_file")
        } else {
            verifier.verify(apk, store.expectedSha256.orEmpty(), expectedVersionCode, installedVersionCode)
        }
        if (apk != null && result == ApkVerificationResult.Ok) {
            store.markReady(apk.name)
            record(UpdateDiagnosticStage.READY, query = query)
            UpdateNotificationHelper.showUpdateReady(context)
        } else {
            apk?.delete()
            store.markFailed(UpdatePhase.FAILED_VERIFICATION)
            record(UpdateDiagnosticStage.VERIFICATION_FAILED, query = query)
        }
    }

    private fun record(
        stage: UpdateDiagnosticStage,
        manifest: UpdateManifest? = null,
        query: DownloadQueryResult? = null,
        // A failed download keeps its ID in the diagnostic, although markFailed has cleared it.
        downloadId: Long = store.downloadId,
    ) {
        store.setDiagnosticSnapshot(
            UpdateDiagnosticSnapshot(
                stage = stage,
                expectedVersionCode = manifest?.latestVersionCode ?: store.expectedVersionCode.takeIf { it > 0 },
                expectedVersionName = manifest?.latestVersionName ?: store.expectedVersionName,
                downloadId = downloadId.takeIf { it >= 0L },
                downloadStatus = query?.status,
                reason = query?.reason?.takeIf { it >= 0 },
                downloadedBytes = query?.bytesDownloaded?.takeIf { it >= 0L },
                totalBytes = query?.totalBytes?.takeIf { it >= 0L },
                updatedAtMs = nowMs(),
            ),
        )
        notifyListener()
    }

    private fun notifyListener() {
        listener?.onUpdateStateChanged()
    }

    companion object {
        @Volatile
        private var instance: UpdateCoordinator? = null

        /** One per process, holding the application context; it starts tracking when created. */
        fun getInstance(context: Context): UpdateCoordinator =
            instance ?: synchronized(this) {
                instance ?: UpdateCoordinator(context.applicationContext).also {
                    instance = it
                    it.start()
                }
            }

        fun setInstanceForTests(coordinator: UpdateCoordinator?) {
            instance = coordinator
        }
    }
}
