/*
 * Persists the app self-update state in one SharedPreferences file: the current phase, the chosen
 * release's expected version, checksum and download URL, the download handle, the APK file name, a
 * check-throttle timestamp and a separate diagnostic snapshot. Getters read their key on every
 * access and fall back to defaults instead of caching, so all instances over the same preferences
 * see the same values. savePendingUpdate writes a pending update whole. markReady, markFailed or
 * markInstallPermissionRequired then move it forward, and clearAll or clearPendingKeepThrottle
 * reset it. Every write uses apply(), which updates memory at once and disk later.
 */
package ru.solrilor.notifications.update

import android.content.Context
import android.content.SharedPreferences

/**
 * Локально хранит выбранное обновление, контрольные значения установки и диагностический снимок.
 */
class UpdateStateStore(
    private val prefs: SharedPreferences,
) {
    /**
     * A missing key yields IDLE, and an unknown stored name makes valueOf throw, which runCatching
     * also turns into IDLE.
     */
    var phase: UpdatePhase
        get() = runCatching {
            UpdatePhase.valueOf(prefs.getString(KEY_PHASE, UpdatePhase.IDLE.name).orEmpty())
        }.getOrDefault(UpdatePhase.IDLE)
        set(value) = prefs.edit().putString(KEY_PHASE, value.name).apply()

    /**
     * 0 means no check has been recorded; clearPendingKeepThrottle keeps this value across a
     * reset.
     */
    var lastCheckAtMs: Long
        get() = prefs.getLong(KEY_LAST_CHECK_AT_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_CHECK_AT_MS, value).apply()

    /**
     * -1 when no pending update is stored; it is written only through savePendingUpdate.
     */
    val expectedVersionCode: Int
        get() = prefs.getInt(KEY_EXPECTED_VERSION_CODE, -1)

    /**
     * This getter and the string getters below trim stored text and map blank text to null, so
     * callers test only for null.
     */
    val expectedVersionName: String?
        get() = prefs.getString(KEY_EXPECTED_VERSION_NAME, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Lowercased when written by savePendingUpdate.
     */
    val expectedSha256: String?
        get() = prefs.getString(KEY_EXPECTED_SHA256, null)?.trim()?.takeIf { it.isNotEmpty() }

    val apkHttpsUrl: String?
        get() = prefs.getString(KEY_APK_HTTPS_URL, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * -1 means no active download; markReady and markFailed put it back to -1.
     */
    var downloadId: Long
        get() = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        set(value) = prefs.edit().putLong(KEY_DOWNLOAD_ID, value).apply()

    /**
     * Written only when savePendingUpdate saves DOWNLOADING; markReady and markFailed remove it,
     * after which it reads 0.
     */
    var downloadStartedAtMs: Long
        get() = prefs.getLong(KEY_DOWNLOAD_STARTED_AT_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_DOWNLOAD_STARTED_AT_MS, value).apply()

    val readyApkFileName: String?
        get() = prefs.getString(KEY_READY_APK_FILE_NAME, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * -1 when unset.
     */
    val minSupportedVersionCode: Int
        get() = prefs.getInt(KEY_MIN_SUPPORTED_VERSION_CODE, -1)

    /**
     * Returns null unless a known stage is stored, so a missing or unknown stage hides the whole
     * snapshot. Each optional field maps its sentinel back to null: a version code of 0 or less, a
     * download id below 0, a reason of Int.MIN_VALUE, byte counts of Long.MIN_VALUE. An unknown
     * status name becomes null instead of failing. Example: a stored reason of 0 reads as 0, and a
     * missing reason reads as null.
     */
    fun getDiagnosticSnapshot(): UpdateDiagnosticSnapshot? {
        val stage = prefs.getString(KEY_DIAGNOSTIC_STAGE, null)
            ?.let { runCatching { UpdateDiagnosticStage.valueOf(it) }.getOrNull() }
            ?: return null
        return UpdateDiagnosticSnapshot(
            stage = stage,
            expectedVersionCode = prefs.getInt(KEY_DIAGNOSTIC_VERSION_CODE, -1).takeIf { it > 0 },
            expectedVersionName = prefs.getString(KEY_DIAGNOSTIC_VERSION_NAME, null),
            downloadId = prefs.getLong(KEY_DIAGNOSTIC_DOWNLOAD_ID, -1L).takeIf { it >= 0L },
            downloadStatus = prefs.getString(KEY_DIAGNOSTIC_STATUS, null)
                ?.let { runCatching { DownloadQueryStatus.valueOf(it) }.getOrNull() },
            reason = prefs.getInt(KEY_DIAGNOSTIC_REASON, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            downloadedBytes = prefs.getLong(KEY_DIAGNOSTIC_DOWNLOADED_BYTES, Long.MIN_VALUE)
                .takeIf { it != Long.MIN_VALUE },
            totalBytes = prefs.getLong(KEY_DIAGNOSTIC_TOTAL_BYTES, Long.MIN_VALUE)
                .takeIf { it != Long.MIN_VALUE },
            updatedAtMs = prefs.getLong(KEY_DIAGNOSTIC_UPDATED_AT, 0L),
        )
    }

    /**
     * Writes all fields in one editor and removes the key of each null field, so a value from an
     * earlier snapshot cannot survive. Note that an expectedVersionCode of 0 is stored but reads
     * back as null.
     */
    fun setDiagnosticSnapshot(snapshot: UpdateDiagnosticSnapshot) {
        prefs.edit().apply {
            putString(KEY_DIAGNOSTIC_STAGE, snapshot.stage.name)
            snapshot.expectedVersionCode?.let { putInt(KEY_DIAGNOSTIC_VERSION_CODE, it) }
                ?: remove(KEY_DIAGNOSTIC_VERSION_CODE)
            snapshot.expectedVersionName?.let { putString(KEY_DIAGNOSTIC_VERSION_NAME, it) }
                ?: remove(KEY_DIAGNOSTIC_VERSION_NAME)
            snapshot.downloadId?.let { putLong(KEY_DIAGNOSTIC_DOWNLOAD_ID, it) }
                ?: remove(KEY_DIAGNOSTIC_DOWNLOAD_ID)
            snapshot.downloadStatus?.let { putString(KEY_DIAGNOSTIC_STATUS, it.name) }
                ?: remove(KEY_DIAGNOSTIC_STATUS)
            snapshot.reason?.let { putInt(KEY_DIAGNOSTIC_REASON, it) }
                ?: remove(KEY_DIAGNOSTIC_REASON)
            snapshot.downloadedBytes?.let { putLong(KEY_DIAGNOSTIC_DOWNLOADED_BYTES, it) }
                ?: remove(KEY_DIAGNOSTIC_DOWNLOADED_BYTES)
            snapshot.totalBytes?.let { putLong(KEY_DIAGNOSTIC_TOTAL_BYTES, it) }
                ?: remove(KEY_DIAGNOSTIC_TOTAL_BYTES)
            putLong(KEY_DIAGNOSTIC_UPDATED_AT, snapshot.updatedAtMs)
        }.apply()
    }

    /**
     * Replaces the release fields in one editor; diagnostic keys and the last-check time are
     * untouched.
     */
    fun savePendingUpdate(
        phase: UpdatePhase,
        expectedVersionCode: Int,
        expectedVersionName: String,
        expectedSha256: String,
        apkHttpsUrl: String,
        minSupportedVersionCode: Int,
        downloadId: Long = -1L,
        readyApkFileName: String? = null,
    ) {
        prefs.edit().apply {
            putString(KEY_PHASE, phase.name)
            putInt(KEY_EXPECTED_VERSION_CODE, expectedVersionCode)
            putString(KEY_EXPECTED_VERSION_NAME, expectedVersionName)
            putString(KEY_EXPECTED_SHA256, expectedSha256.lowercase())
            putString(KEY_APK_HTTPS_URL, apkHttpsUrl)
            putInt(KEY_MIN_SUPPORTED_VERSION_CODE, minSupportedVersionCode)
            putLong(KEY_DOWNLOAD_ID, downloadId)
            // For any other phase an earlier start time is left as it was.
            if (phase == UpdatePhase.DOWNLOADING) {
                putLong(KEY_DOWNLOAD_STARTED_AT_MS, System.currentTimeMillis())
            }
            // A null or blank name removes the key, so the getter reports null.
            if (readyApkFileName.isNullOrBlank()) {
                remove(KEY_READY_APK_FILE_NAME)
            } else {
                putString(KEY_READY_APK_FILE_NAME, readyApkFileName)
            }
        }.apply()
    }

    /**
     * Only the phase, file name, download id and start time change; the expected version, checksum
     * and URL stay readable.
     */
    fun markReady(apkFileName: String) {
        prefs.edit()
            .putString(KEY_PHASE, UpdatePhase.READY.name)
            .putString(KEY_READY_APK_FILE_NAME, apkFileName)
            .putLong(KEY_DOWNLOAD_ID, -1L)
            .remove(KEY_DOWNLOAD_STARTED_AT_MS)
            .apply()
    }

    fun markFailed(phase: UpdatePhase) {
        // Any other phase throws IllegalArgumentException before anything is written.
        require(phase == UpdatePhase.FAILED_DOWNLOAD || phase == UpdatePhase.FAILED_VERIFICATION) {
            "invalid_failed_phase"
        }
        prefs.edit()
            .putString(KEY_PHASE, phase.name)
            .putLong(KEY_DOWNLOAD_ID, -1L)
            .remove(KEY_DOWNLOAD_STARTED_AT_MS)
            .apply()
    }

    /**
     * Changes only the phase; the file name and release fields are left as they were.
     */
    fun markInstallPermissionRequired() {
        prefs.edit().putString(KEY_PHASE, UpdatePhase.INSTALL_PERMISSION_REQUIRED.name).apply()
    }

    /**
     * Also wipes the throttle timestamp and the diagnostic snapshot.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    fun clearPendingKeepThrottle() {
        // Read before clear() wipes it; it is written back only when positive, so an unset value
        // stays absent.
        val lastCheck = lastCheckAtMs
        prefs.edit().clear().apply()
        if (lastCheck > 0L) lastCheckAtMs = lastCheck
    }

    companion object {
        /**
         * The stored state lives under this name, so renaming it leaves saved values behind.
         */
        const val PREFS_NAME = "solrilor_android_updater"

        /**
         * The application context keeps the store from holding an Activity alive.
         */
        fun create(context: Context): UpdateStateStore =
            UpdateStateStore(
                context.applicationContext.getSharedPreferences(
                    PREFS_NAME,
                    Context.MODE_PRIVATE,
                ),
            )

        /**
         * These strings are the stored format; renaming one makes existing values read as
         * defaults.
         */
        private const val KEY_PHASE = "phase"
        private const val KEY_LAST_CHECK_AT_MS = "last_check_at_ms"
        private const val KEY_EXPECTED_VERSION_CODE = "expected_version_code"
        private const val KEY_EXPECTED_VERSION_NAME = "expected_version_name"
        private const val KEY_EXPECTED_SHA256 = "expected_sha256"
        private const val KEY_APK_HTTPS_URL = "apk_https_url"
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val KEY_DOWNLOAD_STARTED_AT_MS = "download_started_at_ms"
        private const val KEY_READY_APK_FILE_NAME = "ready_apk_file_name"
        private const val KEY_MIN_SUPPORTED_VERSION_CODE = "min_supported_version_code"
        private const val KEY_DIAGNOSTIC_STAGE = "diagnostic_stage"
        private const val KEY_DIAGNOSTIC_VERSION_CODE = "diagnostic_version_code"
        private const val KEY_DIAGNOSTIC_VERSION_NAME = "diagnostic_version_name"
        private const val KEY_DIAGNOSTIC_DOWNLOAD_ID = "diagnostic_download_id"
        private const val KEY_DIAGNOSTIC_STATUS = "diagnostic_status"
        private const val KEY_DIAGNOSTIC_REASON = "diagnostic_reason"
        private const val KEY_DIAGNOSTIC_DOWNLOADED_BYTES = "diagnostic_downloaded_bytes"
        private const val KEY_DIAGNOSTIC_TOTAL_BYTES = "diagnostic_total_bytes"
        private const val KEY_DIAGNOSTIC_UPDATED_AT = "diagnostic_updated_at"
    }
}
