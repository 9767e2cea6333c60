/*
 * Checks a downloaded APK before install and returns Failed with the first failing check's reason,
 * or Ok when all checks pass. The checks run in order: the file is present, its SHA-256 matches
 * the expected hash, then the package name, version code and signer certificates read from the
 * archive by PackageManager. Signer certificates are SHA-256 hashed and compared to one approved
 * fingerprint.
 */
package ru.solrilor.notifications.update

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * Read-only проверка скачанного APK через [PackageManager].
 */
class ApkArchiveVerifier(
    private val packageManager: PackageManager,
    private val expectedPackageName: String = UpdateConstants.APPLICATION_ID,
    private val approvedSignerFingerprint: String = ApprovedSignerFingerprint.VALUE,
) {

    fun verify(
        apkFile: File,
        expectedSha256: String,
        expectedVersionCode: Int,
        installedVersionCode: Int,
    ): ApkVerificationResult {
        // A directory, an absent file or a zero-length file fails before any hashing.
        if (!apkFile.isFile || apkFile.length() <= 0L) {
            return ApkVerificationResult.Failed("missing_file")
        }

        val actualSha = try {
            ApkSha256.hexOfFile(apkFile)
        } catch (_: Exception) {
            return ApkVerificationResult.Failed("sha_read_failed")
        }
        if (!ApkSha256.matches(expectedSha256, actualSha)) {
            return ApkVerificationResult.Failed("sha_mismatch")
        }

        val info = readPackageInfo(apkFile)
            ?: return ApkVerificationResult.Failed("package_unreadable")

        // A null package name becomes an empty string and so never matches.
        if (info.packageName?.trim().orEmpty() != expectedPackageName) {
            return ApkVerificationResult.Failed("package_mismatch")
        }

        val archiveVersionCode = packageInfoVersionCode(info)
        // The archive must equal the announced version code and exceed the installed one; e.g.
        // expected 12, archive 12, installed 12 fails with version_not_newer.
        if (archiveVersionCode != expectedVersionCode.toLong()) {
            return ApkVerificationResult.Failed("version_mismatch")
        }
        if (archiveVersionCode <= installedVersionCode) {
            return ApkVerificationResult.Failed("version_not_newer")
        }

        val signers = extractSignerFingerprints(info)
        if (signers.isEmpty()) {
            return ApkVerificationResult.Failed("signer_missing")
        }
        // The check passes if any one extracted fingerprint matches the approved one.
        if (signers.none { ApprovedSignerFingerprint.matches(it, approvedSignerFingerprint) }) {
            return ApkVerificationResult.Failed("signer_mismatch")
        }

        return ApkVerificationResult.Ok
    }

    private fun readPackageInfo(apkFile: File): PackageInfo? {
        val path = apkFile.absolutePath
        // API 28 and up request signing certificates and older releases request legacy signatures;
        // API 33 and up pass the flags through PackageInfoFlags.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                path,
                PackageManager.PackageInfoFlags.of(flags.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(path, flags)
        } ?: return null
        // Points applicationInfo's source directories at the archive path; a null applicationInfo
        // skips this.
        info.applicationInfo?.sourceDir = path
        info.applicationInfo?.publicSourceDir = path
        return info
    }

    private fun packageInfoVersionCode(info: PackageInfo): Long {
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }
    }

    private fun extractSignerFingerprints(info: PackageInfo): List<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return emptyList()
            // With several current signers the current set is used; with one signer its
            // certificate history is used, so a rotated key still lists its older certificates.
            if (signing.hasMultipleSigners()) {
                signing.apkContentsSigners?.toList().orEmpty()
            } else {
                signing.signingCertificateHistory?.toList().orEmpty()
            }
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.toList().orEmpty()
        }

        // Each certificate's encoded bytes are hashed and formatted as uppercase colon-separated
        // hex; a certificate that fails hashing is dropped.
        return signatures.mapNotNull { signature ->
            try {
                val sha256Bytes = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                ApprovedSignerFingerprint.formatColonSeparated(sha256Bytes)
            } catch (_: Exception) {
                null
            }
        }
    }
}
