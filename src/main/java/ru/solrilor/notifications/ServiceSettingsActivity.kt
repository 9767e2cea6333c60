/*
 * Drives a settings screen that shows the app version, notification permission, Firebase
 * registration readiness, account connection and in-app update status, with buttons to request
 * permission, open settings, restart, check for updates and install. onCreate gets the stores and
 * coordinator, wires the buttons, renders once and starts an async Firebase readiness check.
 * Between onResume and onPause a main-thread runnable asks the update coordinator for a foreground
 * snapshot every second and re-renders. Between onStart and onStop the coordinator pushes changes
 * through its single listener slot. refreshUi rebuilds every section from this activity's fields
 * and the coordinator, so each handler changes those fields first and then calls it.
 */
package ru.solrilor.notifications

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.solrilor.notifications.databinding.ActivityServiceSettingsBinding
import ru.solrilor.notifications.firebase.FcmReadiness
import ru.solrilor.notifications.firebase.FcmRegistrationCoordinator
import ru.solrilor.notifications.firebase.FcmRegistrationStore
import ru.solrilor.notifications.firebase.isFirebaseAppConfigured
import ru.solrilor.notifications.identity.InstallIdStore
import ru.solrilor.notifications.notifications.NotificationHelper
import ru.solrilor.notifications.notifications.NotificationPermissionMapper
import ru.solrilor.notifications.notifications.NotificationPermissionUiState
import ru.solrilor.notifications.pairing.AccountConnectionStore
import ru.solrilor.notifications.restart.AppRestartIntent
import ru.solrilor.notifications.update.ManualUpdateCheckOutcome
import ru.solrilor.notifications.update.ServiceUpdateStatusMapper
import ru.solrilor.notifications.update.UpdateCoordinator
import ru.solrilor.notifications.update.UpdateDiagnosticSnapshot
import ru.solrilor.notifications.update.UpdateForegroundSnapshot
import ru.solrilor.notifications.update.UpdateInstallHelper
import ru.solrilor.notifications.update.UpdateInstallPrepResult
import ru.solrilor.notifications.update.UpdatePhase
import ru.solrilor.notifications.update.UpdateUiAction

class ServiceSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityServiceSettingsBinding
    private lateinit var installIdStore: InstallIdStore
    private lateinit var accountConnectionStore: AccountConnectionStore
    lateinit var fcmStore: FcmRegistrationStore
    private lateinit var updateCoordinator: UpdateCoordinator
    private val diagnosticHandler = Handler(Looper.getMainLooper())
    /**
     * Checked by diagnosticPoll; set true in onResume and false in onPause, so a runnable still
     * queued after pausing returns without posting itself again.
     */
    private var diagnosticPollingActive = false
    /**
     * Set just before the unknown-apps settings screen opens; onResume consumes it once and tells
     * the coordinator the user came back.
     */
    private var awaitingUnknownAppsSettings = false

    /**
     * Cached readiness that refreshUi renders; it is reloaded from the store in onCreate and
     * onResume and overwritten by refreshFirebaseStatusAsync.
     */
    private var fcmReadiness: FcmReadiness = FcmReadiness.CONNECTING
    /**
     * Records that this instance installed updateListener, so onStop only clears a slot it filled.
     */
    private var updateListenerAttached = false
    /**
     * Latest manual check result fed to ServiceUpdateStatusMapper; cleared when a new check starts
     * so the old result is not shown while checking.
     */
    private var lastManualUpdateOutcome: ManualUpdateCheckOutcome? = null
    /**
     * Blocks overlapping manual checks and disables the check button while true.
     */
    private var manualUpdateCheckInProgress = false

    /**
     * The grant result is ignored; refreshUi recomputes the permission state from the system
     * instead.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { refreshUi() }

    /**
     * Runs on the main looper; each run requests a fresh foreground snapshot and then reschedules
     * itself.
     */
    private val diagnosticPoll = object : Runnable {
        override fun run() {
            if (!diagnosticPollingActive || isFinishing || isDestroyed) return
            updateCoordinator.refreshForegroundState { snapshot ->
                renderLiveUpdateUi(snapshot)
            }
            // Posts the next run whether or not the snapshot callback has arrived yet, so
            // refreshes are requested once per second while active.
            diagnosticHandler.postDelayed(this, DIAGNOSTIC_POLL_INTERVAL_MS)
        }
    }

    private val updateListener = object : UpdateCoordinator.Listener {
        // The coordinator may call this off the main thread, so rendering is posted to the UI
        // thread and skipped once the activity is finishing or destroyed.
        override fun onUpdateStateChanged() {
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                renderUpdateStatus()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServiceSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        installIdStore = InstallIdStore.create(this)
        // Called only for its effect; the returned value is not kept here.
        installIdStore.getOrCreate()
        accountConnectionStore = AccountConnectionStore.create(this)
        fcmStore = FcmRegistrationStore.getInstance(this)
        updateCoordinator = UpdateCoordinator.getInstance(this)
        // Seeds readiness from the persisted store so the first render shows the last known state
        // instead of the CONNECTING default.
        fcmReadiness = fcmStore.snapshot().readiness

        binding.allowNotificationsButton.setOnClickListener {
            requestNotificationPermission()
        }
        binding.openSystemSettingsButton.setOnClickListener {
            openAppNotificationSettings()
        }
        binding.restartAppButton.setOnClickListener {
            restartApplication()
        }
        binding.checkUpdatesButton.setOnClickListener {
            onCheckUpdatesClicked()
        }
        binding.installUpdateButton.setOnClickListener {
            onInstallUpdateClicked()
        }

        binding.debugSection.visibility = View.GONE

        // Renders from cached state first; the async check below then updates Firebase readiness
        // and renders again.
        refreshUi()
        refreshFirebaseStatusAsync()
    }

    override fun onStart() {
        super.onStart()
        // Assignment replaces whatever listener the coordinator held before.
        updateCoordinator.listener = updateListener
        updateListenerAttached = true
    }

    override fun onStop() {
        // Clears the coordinator's single listener slot only if this activity set it in onStart
        // and no other screen has taken it since.
        if (updateListenerAttached && updateCoordinator.listener === updateListener) {
            updateCoordinator.listener = null
            updateListenerAttached = false
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads readiness because registration may have progressed while the screen was in the
        // background.
        fcmReadiness = fcmStore.snapshot().readiness

        if (awaitingUnknownAppsSettings) {
            awaitingUnknownAppsSettings = false
            updateCoordinator.onUnknownAppsSettingsReturned()
        }

        // Requests an immediate snapshot; the poll posted below also runs right away, so two
        // requests can be in flight on resume.
        updateCoordinator.refreshForegroundState { snapshot ->
            renderLiveUpdateUi(snapshot)
        }

        diagnosticPollingActive = true
        // Removing first ensures repeated resumes never start a second chain of self-rescheduling
        // runs.
        diagnosticHandler.removeCallbacks(diagnosticPoll)
        diagnosticHandler.post(diagnosticPoll)
        refreshUi()
        // Registration is retried only while not READY; a READY state is trusted as is.
        if (fcmReadiness != FcmReadiness.READY) {
            refreshFirebaseStatusAsync()
        }
    }

    override fun onPause() {
        diagnosticPollingActive = false
        diagnosticHandler.removeCallbacks(diagnosticPoll)
        super.onPause()
    }

    /**
     * The snapshot callback's thread is not fixed here, so rendering is moved to the UI thread and
     * dropped after finishing or destruction.
     */
    private fun renderLiveUpdateUi(snapshot: UpdateForegroundSnapshot) {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            refreshUi(snapshot)
        }
    }

    private fun onCheckUpdatesClicked() {
        // A second tap during a running check is ignored.
        if (manualUpdateCheckInProgress) return

        manualUpdateCheckInProgress = true
        lastManualUpdateOutcome = null
        // Renders before the request so the button is disabled and shows the checking text right
        // away.
        refreshUi()

        updateCoordinator.requestManualCheck { outcome ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Clears the in-progress flag only on the UI thread, keeping every read and write
                // of these fields on one thread.
                manualUpdateCheckInProgress = false
                lastManualUpdateOutcome = outcome
                refreshUi()
            }
        }
    }

    private fun onInstallUpdateClicked() {
        // Only READY and INSTALL_PERMISSION_REQUIRED lead to an install attempt; a tap in any
        // other phase does nothing.
        when (updateCoordinator.currentPhase()) {
            UpdatePhase.READY,
            UpdatePhase.INSTALL_PERMISSION_REQUIRED,
            -> {
                // The coordinator decides the next step: launch an installer intent, send the user
                // to grant unknown-apps install permission, or report failure; every branch
                // re-renders the status.
                when (val prep = updateCoordinator.onCustomerInstallRequested()) {
                    is UpdateInstallPrepResult.LaunchInstaller -> {
                        // Any exception from launching the installer is caught, and the status is
                        // rendered either way.
                        try {
                            startActivity(prep.intent)
                        } catch (_: Exception) {
                        }
                        renderUpdateStatus()
                    }
                    UpdateInstallPrepResult.NeedUnknownAppsPermission -> {
                        // Set before leaving so onResume on return can notify the coordinator.
                        awaitingUnknownAppsSettings = true
                        startActivity(UpdateInstallHelper.unknownAppsSettingsIntent(this))
                        renderUpdateStatus()
                    }
                    is UpdateInstallPrepResult.Failed -> {
                        renderUpdateStatus()
                    }
                }
            }
            else -> Unit
        }
    }

    private fun renderUpdateStatus(snapshot: UpdateForegroundSnapshot? = null) {
        // Snapshot values take precedence, with the coordinator as fallback; with no snapshot and
        // phase DOWNLOADING, progress comes from currentDownloadProgressPercent(), while any other
        // phase passes null progress.
        val phase = snapshot?.phase ?: updateCoordinator.currentPhase()
        val downloadProgressPercent = if (phase == UpdatePhase.DOWNLOADING) {
            snapshot?.progressPercent ?: updateCoordinator.currentDownloadProgressPercent()
        } else {
            null
        }

        // The mapper receives resource ids rather than strings, so it chooses messages without a
        // Context and this method resolves them.
        val model = ServiceUpdateStatusMapper.map(
            phase = phase,
            manualCheckInProgress = manualUpdateCheckInProgress,
            lastManualOutcome = lastManualUpdateOutcome,
            progressPercent = downloadProgressPercent,
            checkingRes = R.string.check_updates_checking,
            upToDateRes = R.string.check_updates_up_to_date,
            downloadingRes = R.string.check_updates_found_downloading,
            downloadingProgressRes = R.string.check_updates_downloading_progress,
            readyRes = R.string.check_updates_ready,
            installActionRes = R.string.check_updates_install,
            permissionRes = R.string.check_updates_permission,
            permissionActionRes = R.string.check_updates_permission_action,
            failedCheckRes = R.string.check_updates_failed,
            failedDownloadRes = R.string.check_updates_failed_download,
            failedVerificationRes = R.string.check_updates_failed_verification,
        )

        if (model.statusVisible && model.statusMessageResId != null) {
            val formatArg = model.statusFormatArg
            // When the model carries a format argument the message is formatted with it; otherwise
            // the plain resource text is set.
            if (formatArg != null) {
                binding.checkUpdatesStatusText.text = getString(model.statusMessageResId, formatArg)
            } else {
                binding.checkUpdatesStatusText.setText(model.statusMessageResId)
            }
            binding.checkUpdatesStatusText.visibility = View.VISIBLE
        } else {
            binding.checkUpdatesStatusText.visibility = View.GONE
        }

        if (model.installActionVisible && model.installActionResId != null) {
            binding.installUpdateButton.setText(model.installActionResId)
            binding.installUpdateButton.visibility = View.VISIBLE
            // The tag records the mapped action, and a hidden button gets NONE so it never holds a
            // stale action.
            binding.installUpdateButton.tag = model.installAction
        } else {
            binding.installUpdateButton.visibility = View.GONE
            binding.installUpdateButton.tag = UpdateUiAction.NONE
        }

        // Passes the snapshot's diagnostic, which may be null, so renderUpdateDiagnostic falls
        // back to the coordinator.
        renderUpdateDiagnostic(snapshot?.diagnosticSnapshot)
    }

    private fun renderUpdateDiagnostic(snapshot: UpdateDiagnosticSnapshot? = null) {
        // With neither a snapshot nor a coordinator diagnostic, the diagnostic text is hidden.
        val diagnostic = snapshot ?: updateCoordinator.diagnosticSnapshot()
        if (diagnostic == null) {
            binding.updateDiagnosticText.visibility = View.GONE
            return
        }
        binding.updateDiagnosticText.text = formatDiagnostic(diagnostic)
        binding.updateDiagnosticText.visibility = View.VISIBLE
    }

    private fun formatDiagnostic(snapshot: UpdateDiagnosticSnapshot): String {
        // The version is shown only when both name and code exist, for example name "1.2" and code
        // 12 give "1.2 (12)"; otherwise a dash.
        val version = if (snapshot.expectedVersionName != null && snapshot.expectedVersionCode != null) {
            "${snapshot.expectedVersionName} (${snapshot.expectedVersionCode})"
        } else {
            "—"
        }
        val downloaded = formatBytes(snapshot.downloadedBytes)
        val total = formatBytes(snapshot.totalBytes)
        // Missing percent shows a dash; 42 becomes "42%".
        val percent = snapshot.progressPercent()?.let { "$it%" } ?: "—"
        return buildString {
            appendLine(getString(R.string.update_diagnostic_title))
            appendLine("Версия: $version")
            appendLine("Этап: ${snapshot.stage.name}")
            appendLine("DownloadManager: ${snapshot.downloadStatus?.name ?: "—"}")
            appendLine("Скачано: $downloaded / $total")
            appendLine("Прогресс: $percent")
            appendLine("Reason: ${snapshot.reason?.toString() ?: "—"}")
            // The last line uses append, so the text has no trailing newline.
            append("Download ID: ${snapshot.downloadId?.toString() ?: "—"}")
        }
    }

    private fun formatBytes(value: Long?): String {
        // Null or negative counts show a dash.
        if (value == null || value < 0) return "—"
        // Converts with binary megabytes: 5,242,880 bytes / 1,048,576 = 5.0, formatted as "5.0
        // МБ"; Locale.US keeps the decimal separator a dot.
        val mb = value.toDouble() / BYTES_PER_MB
        return String.format(Locale.US, "%.1f МБ", mb)
    }

    /**
     * The snapshot is passed only by the live poll path; other callers pass none, and update
     * status falls back to the coordinator.
     */
    private fun refreshUi(snapshot: UpdateForegroundSnapshot? = null) {
        binding.appVersionText.text = getString(
            R.string.app_version_label,
            BuildConfig.VERSION_NAME,
        )
        binding.checkUpdatesButton.isEnabled = !manualUpdateCheckInProgress
        binding.checkUpdatesButton.text = if (manualUpdateCheckInProgress) {
            getString(R.string.check_updates_checking)
        } else {
            getString(R.string.check_updates_button)
        }
        renderUpdateStatus(snapshot)

        // DENIED and NEEDS_REQUEST share one status text but show different buttons: NEEDS_REQUEST
        // offers the in-app request, DENIED offers system settings.
        val permissionState = currentPermissionState(this)
        binding.permissionStatusText.text = when (permissionState) {
            NotificationPermissionUiState.GRANTED ->
                getString(R.string.permission_granted)
            NotificationPermissionUiState.DENIED,
            NotificationPermissionUiState.NEEDS_REQUEST,
            -> getString(R.string.permission_denied)
        }
        binding.allowNotificationsButton.visibility =
            if (permissionState == NotificationPermissionUiState.NEEDS_REQUEST) {
                View.VISIBLE
            } else {
                View.GONE
            }
        binding.openSystemSettingsButton.visibility =
            if (permissionState == NotificationPermissionUiState.DENIED) {
                View.VISIBLE
            } else {
                View.GONE
            }

        binding.deviceStatusText.text = getString(R.string.device_ready)

        binding.firebaseStatusText.text = when (fcmReadiness) {
            FcmReadiness.READY -> getString(R.string.firebase_ready)
            FcmReadiness.CONNECTING -> getString(R.string.firebase_connecting)
            FcmReadiness.FAILED -> getString(R.string.firebase_connection_error)
        }

        // When no account is connected, the hint follows Firebase readiness; when connected,
        // readiness does not affect the hint.
        if (accountConnectionStore.isConnected()) {
            binding.accountStatusText.text = getString(R.string.account_connected)
            binding.accountHintText.text = getString(R.string.account_hint_connected)
        } else {
            binding.accountStatusText.text = getString(R.string.account_not_connected)
            binding.accountHintText.text = when (fcmReadiness) {
                FcmReadiness.READY -> getString(R.string.account_hint)
                FcmReadiness.CONNECTING -> getString(R.string.account_hint_firebase_connecting)
                FcmReadiness.FAILED -> getString(R.string.account_hint_firebase_error)
            }
        }
    }

    private fun refreshFirebaseStatusAsync() {
        // Runs on lifecycleScope, so the coroutine is cancelled with the activity; it shows
        // CONNECTING before any work so the screen never keeps an outdated READY or FAILED
        // meanwhile.
        lifecycleScope.launch {
            binding.firebaseStatusText.text = getString(R.string.firebase_connecting)
            fcmReadiness = FcmReadiness.CONNECTING
            refreshUi()

            val registrationSnapshot = withContext(Dispatchers.IO) {
                // Storage and registration run on the IO dispatcher; an unconfigured Firebase app
                // is marked failed, and a READY snapshot with a non-blank FID is reused without
                // registering again.
                if (!isFirebaseAppConfigured()) {
                    fcmStore.markFailed()
                    fcmStore.snapshot()
                } else {
                    val existing = fcmStore.snapshot()
                    if (existing.readiness == FcmReadiness.READY && !existing.registeredFid.isNullOrBlank()) {
                        existing
                    } else {
                        FcmRegistrationCoordinator(fcmStore).ensureRegistered()
                    }
                }
            }
            fcmReadiness = registrationSnapshot.readiness

            // Because registration may finish asynchronously, a CONNECTING result is polled for a
            // bounded time of about 4 s (40 × 100 ms) rather than awaited.
            if (fcmReadiness == FcmReadiness.CONNECTING) {
                // Poll the store up to 40 times, 100 ms apart, until registration settles.
                var resolved = false
                repeat(40) {
                    if (!resolved) {
                        delay(100L)
                        val snapshot = fcmStore.snapshot()
                        if (snapshot.readiness != FcmReadiness.CONNECTING) {
                            fcmReadiness = snapshot.readiness
                            resolved = true
                        }
                    }
                }
                // If the loop ends unresolved, the final store read is taken as is and may still
                // be CONNECTING.
                if (!resolved) {
                    fcmReadiness = fcmStore.snapshot().readiness
                }
            }

            refreshUi()
        }
    }

    private fun requestNotificationPermission() {
        // Below API 33 there is no runtime notification permission, so the tap does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Recorded before launching so currentPermissionState can tell a first request apart from
        // a repeated denial.
        markPermissionRequested(this)
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openAppNotificationSettings() {
        // Opens the system notification settings page for this package.
        startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            },
        )
    }

    private fun restartApplication() {
        // Restarting is left to the intent from AppRestartIntent.build.
        startActivity(AppRestartIntent.build(this))
    }

    companion object {
        /**
         * Preference file and key hold the flag that a notification permission request was ever
         * made.
         */
        private const val UI_PREFS = "solrilor_notifications_ui"
        private const val PREF_POST_NOTIFICATIONS_REQUESTED = "post_notifications_requested"
        private const val DIAGNOSTIC_POLL_INTERVAL_MS = 1_000L
        private const val BYTES_PER_MB = 1024.0 * 1024.0

        /** Shared with MainActivity's notification banner. */
        fun currentPermissionState(activity: Activity): NotificationPermissionUiState {
            // Below API 33 notifications need no runtime grant, so permission counts as granted.
            val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED

            // canRequestAgain is true when the system offers a rationale or no request was ever
            // recorded; on API 33+ it is false only after a recorded request when the system no
            // longer offers one.
            val shouldShowRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) || !wasPermissionRequestedBefore(activity))

            // The mapper also receives the notifications-enabled flag, so a granted permission can
            // still map to a non-GRANTED state when notifications are off.
            return NotificationPermissionMapper.map(
                sdkInt = Build.VERSION.SDK_INT,
                runtimePermissionGranted = permissionGranted,
                notificationsEnabled = NotificationHelper.areNotificationsEnabled(activity),
                canRequestAgain = shouldShowRationale,
            )
        }

        private fun wasPermissionRequestedBefore(activity: Activity): Boolean {
            // Returns false when the key is missing, meaning never requested.
            return activity.getSharedPreferences(UI_PREFS, MODE_PRIVATE)
                .getBoolean(PREF_POST_NOTIFICATIONS_REQUESTED, false)
        }

        fun markPermissionRequested(activity: Activity) {
            // apply() writes in the background, but the in-memory value is visible to later reads
            // right away.
            activity.getSharedPreferences(UI_PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_POST_NOTIFICATIONS_REQUESTED, true)
                .apply()
        }
    }
}
