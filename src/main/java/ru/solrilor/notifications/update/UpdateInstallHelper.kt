/*
 * Checks and prepares installation of a downloaded APK. prepareInstaller runs its checks in a
 * fixed order (file present and non-empty, install permission granted, content URI obtainable, an
 * activity able to handle the intent) and returns the first failing outcome or a ready-to-start
 * intent. unknownAppsSettingsIntent opens the screen where the missing permission can be granted.
 */
package ru.solrilor.notifications.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

object UpdateInstallHelper {
    fun canRequestPackageInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun unknownAppsSettingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    fun prepareInstaller(context: Context, apkFile: File): UpdateInstallPrepResult {
        // A zero-length file counts as missing, so an empty download never reaches the installer.
        if (!apkFile.isFile || apkFile.length() <= 0L) return UpdateInstallPrepResult.Failed("missing_apk")
        if (!context.packageManager.canRequestPackageInstalls()) return UpdateInstallPrepResult.NeedUnknownAppsPermission
        val uri = try {
            FileProvider.getUriForFile(
                context,
                UpdateConstants.FILE_PROVIDER_AUTHORITY,
                apkFile,
            )
        } catch (e: Exception) {
            return UpdateInstallPrepResult.Failed("file_provider")
        }

        // The read-URI grant lets the installer open the shared file, and NEW_TASK lets the intent
        // start from a non-activity context.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, UpdateConstants.APK_MIME)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return UpdateInstallPrepResult.Failed("no_installer")
        }
        return UpdateInstallPrepResult.LaunchInstaller(intent)
    }
}
