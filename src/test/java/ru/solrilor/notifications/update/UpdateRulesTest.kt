/*
 * Unit checks of the update rules. They cover manifest parsing and APK URL resolution, the archive
 * checks and the order they run in, how a phase maps to a banner and a status, stall and progress
 * arithmetic, and how UpdateStateStore handles an unknown phase and clearing. manifest() starts
 * from a valid set of fields and overrides only the given keys, so each error case changes one
 * field. UI mappers receive plain numbers as resource ids, so the chosen id can be read straight
 * from the result.
 */
package ru.solrilor.notifications.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import ru.solrilor.notifications.TestSingletons
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * 64 uppercase hex characters; the parser is expected to return them lowercased.
     */
    private val sha = "AB".repeat(32)

    private fun manifest(vararg fields: Pair<String, Any>): UpdateManifestParseResult {
        val values = mutableMapOf<String, Any>(
            "latestVersionCode" to 32, "latestVersionName" to "1.1.26", "minSupportedVersionCode" to 20,
            "apkUrl" to "/downloads/android/SolriLor_32.apk", "sha256" to sha, "notes" to "n",
        )
        values.putAll(fields)
        // The map is serialised with org.json and parsed as manifest text, as a downloaded
        // manifest would be.
        return UpdateManifestParser.parse(org.json.JSONObject(values as Map<*, *>).toString())
    }

    @After
    fun tearDown() = TestSingletons.reset()

    @Test
    fun manifestIsValidatedFieldByField() {
        val ok = (manifest() as UpdateManifestParseResult.Ok).manifest
        // The relative apkUrl is resolved against the default update origin.
        assertEquals("https://updates.example/downloads/android/SolriLor_32.apk", ok.apkHttpsUrl)
        assertEquals(sha.lowercase(), ok.sha256)
        assertEquals(UpdateManifestParseResult.Error("malformed_json"), UpdateManifestParser.parse("{"))
        // 33 exceeds latestVersionCode 32.
        assertEquals(UpdateManifestParseResult.Error("minSupportedVersionCode_exceeds_latest"), manifest("minSupportedVersionCode" to 33))
        // The hash keeps its length, but its last character is not hex.
        assertEquals(UpdateManifestParseResult.Error("invalid_sha256"), manifest("sha256" to sha.dropLast(1) + "g"))
        // An absolute URL on a foreign host is rejected even with the right path.
        assertEquals(UpdateManifestParseResult.Error("invalid_apkUrl"), manifest("apkUrl" to "https://evil.example/downloads/android/a.apk"))
        assertEquals(UpdateManifestParseResult.Error("invalid_notes"), manifest("notes" to " "))
        // The host is compared without regard to case and returned lowercased; a trailing slash on
        // the origin is accepted.
        assertEquals("https://updates.example/downloads/android/a.apk", UpdateManifestParser.resolveApkHttpsUrl("https://UPDATES.example/downloads/android/a.apk", "https://updates.example/"))
        // Parent segments, and paths outside the android downloads folder, give null.
        assertNull(UpdateManifestParser.resolveApkHttpsUrl("/downloads/android/../a.apk"))
        assertNull(UpdateManifestParser.resolveApkHttpsUrl("/downloads/ios/a.apk"))
        // Repeated trailing slashes on the origin collapse before the manifest path is appended.
        assertEquals("https://updates.example/downloads/android/android-update-manifest.json", UpdateManifestParser.manifestUrl("https://updates.example//"))
    }

    @Test
    fun archiveChecksStopAtTheFirstFailure() {
        val apk = File.createTempFile("SolriLor", ".apk").apply { writeText("apk") }
        val parser = mock(PackageManager::class.java)
        // Successive parses return these in order. The missing-file call below parses nothing, so
        // the next call gets the first one.
        `when`(parser.getPackageArchiveInfo(anyString(), any(PackageManager.PackageInfoFlags::class.java)))
            .thenReturn(PackageInfo().apply { packageName = "other.app"; longVersionCode = 32 })
            .thenReturn(PackageInfo().apply { packageName = "ru.solrilor.notifications"; longVersionCode = 33 })
            .thenReturn(PackageInfo().apply { packageName = "ru.solrilor.notifications"; longVersionCode = 31 })
            .thenReturn(PackageInfo().apply { packageName = "ru.solrilor.notifications"; longVersionCode = 32 })
        val verifier = ApkArchiveVerifier(parser)
        // The uppercase expected hash still matches, so the hash comparison ignores case.
        val hash = ApkSha256.hexOfFile(apk).uppercase()
        assertEquals(ApkVerificationResult.Failed("missing_file"), verifier.verify(File(apk.path + ".none"), hash, 32, 31))
        assertEquals(ApkVerificationResult.Failed("package_mismatch"), verifier.verify(apk, hash, 32, 31))
        // The archive reports 33, but 32 was expected.
        assertEquals(ApkVerificationResult.Failed("version_mismatch"), verifier.verify(apk, hash, 32, 31))
        // The expected 31 is not newer than the installed 31, so the check fails here even though
        // the archive matches it.
        assertEquals(ApkVerificationResult.Failed("version_not_newer"), verifier.verify(apk, hash, 31, 31))
        // Package and version match, but the PackageInfo carries no signing info.
        assertEquals(ApkVerificationResult.Failed("signer_missing"), verifier.verify(apk, hash, 32, 31))
        // Matching accepts lowercase letters and spaces in place of colons.
        assertEquals(true, ApprovedSignerFingerprint.matches(ApprovedSignerFingerprint.VALUE.lowercase().replace(":", " ")))
    }

    @Test
    fun bannerAndStatusMappingFollowThePhase() {
        // The eight numbers act as distinct resource ids, so the result shows which one was
        // picked.
        fun banner(phase: UpdatePhase, name: String?) = UpdateUiMapper.map(phase, name, 1, 2, 3, 4, 5, 6, 7, 8)
        assertEquals(UpdateUiModel.Hidden, banner(UpdatePhase.CHECKING, "1.1.26"))
        // A blank version name selects title 2 with the flag false; a real name selects title 3
        // with the flag true.
        assertEquals(UpdateUiModel.Banner(2, 4, " ", false, UpdateUiAction.INSTALL), banner(UpdatePhase.READY, " "))
        assertEquals(UpdateUiModel.Banner(3, 4, "1.1.26", true, UpdateUiAction.INSTALL), banner(UpdatePhase.READY, "1.1.26"))
        // A failure uses its own title, 8, and offers dismissal instead of install.
        assertEquals(UpdateUiModel.Banner(8, null, null, false, UpdateUiAction.DISMISS_FAILURE), banner(UpdatePhase.FAILED_VERIFICATION, "1.1.26"))

        fun status(phase: UpdatePhase, manual: Boolean, last: ManualUpdateCheckOutcome?, percent: Int? = null) =
            ServiceUpdateStatusMapper.map(phase, manual, last, percent, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)
        assertEquals(1, status(UpdatePhase.READY, true, null).statusMessageResId)
        // DOWNLOADING shows message 4 with the percent as its format argument.
        assertEquals(4 to 40, status(UpdatePhase.DOWNLOADING, false, null, 40).let { it.statusMessageResId to it.statusFormatArg })
        assertEquals(UpdateUiAction.OPEN_UNKNOWN_APPS_SETTINGS, status(UpdatePhase.INSTALL_PERMISSION_REQUIRED, false, null).installAction)
        // A failed download hides the install action.
        assertEquals(false, status(UpdatePhase.FAILED_DOWNLOAD, false, ManualUpdateCheckOutcome.FAILED).installActionVisible)
        // In IDLE with manual false, an earlier UPDATE_FOUND outcome isn't shown.
        assertEquals(false, status(UpdatePhase.IDLE, false, ManualUpdateCheckOutcome.UPDATE_FOUND).statusVisible)
    }

    @Test
    fun stallProgressAndStoreRules() {
        // One millisecond short of 12 minutes, with PENDING status, is not a stall.
        assertEquals(false, UpdateStallPolicy.shouldFailAsStalled(UpdatePhase.DOWNLOADING, 1, 1 + 12 * 60_000L - 1, DownloadQueryStatus.PENDING, 0))
        // At exactly 12 minutes with UNKNOWN status, the download counts as stalled even though 5
        // bytes arrived.
        assertEquals(true, UpdateStallPolicy.shouldFailAsStalled(UpdatePhase.DOWNLOADING, 1, 1 + 12 * 60_000L, DownloadQueryStatus.UNKNOWN, 5))
        // RUNNING at the same moment is not stalled.
        assertEquals(false, UpdateStallPolicy.shouldFailAsStalled(UpdatePhase.DOWNLOADING, 1, 1 + 12 * 60_000L, DownloadQueryStatus.RUNNING, 5))
        // Percent rounds down: 999 of 1000 is 99.
        assertEquals(99, UpdateStallPolicy.progressPercent(999, 1000))
        // A zero total gives null instead of a percent.
        assertNull(UpdateStallPolicy.progressPercent(5, 0))

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(UpdateStateStore.PREFS_NAME, Context.MODE_PRIVATE)
        val store = UpdateStateStore(prefs)
        // An unknown stored phase name reads as IDLE.
        prefs.edit().putString("phase", "GONE").commit()
        assertEquals(UpdatePhase.IDLE, store.phase)
        // markFailed rejects READY, which is not a failure phase.
        assertThrows(IllegalArgumentException::class.java) { store.markFailed(UpdatePhase.READY) }
        store.lastCheckAtMs = 7
        store.savePendingUpdate(UpdatePhase.DOWNLOADING, 32, "1.1.26", sha, "https://u", 20, downloadId = 5)
        // Clearing the pending update resets the expected version to -1 but keeps the last check
        // time of 7.
        store.clearPendingKeepThrottle()
        assertEquals(-1, store.expectedVersionCode)
        assertEquals(7L, store.lastCheckAtMs)
    }
}
