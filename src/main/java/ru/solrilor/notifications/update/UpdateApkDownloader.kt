/*
 * Downloads update APKs through the system DownloadManager into a per-version file in the app's
 * updates directory, then polls, removes and cleans up those downloads. The id returned by enqueue
 * is what query and remove take. Once a download finishes, resolveDownloadedFile locates the APK
 * and deleteStaleApks prunes older ones. Exceptions from DownloadManager calls are caught and
 * reported as null, UNKNOWN or a silent no-op instead of being thrown.
 */
package ru.solrilor.notifications.update

import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.io.File

class UpdateApkDownloader(
    private val context: Context,
    private val downloadManager: DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager,
) {
    fun updatesDirectory(): File {
        // getExternalFilesDir returns null when external storage is unavailable, and internal
        // filesDir is used in that case.
        val baseDir = context.getExternalFilesDir(UpdateConstants.UPDATES_DIR_NAME)
            ?: File(context.filesDir, UpdateConstants.UPDATES_DIR_NAME)
        if (!baseDir.exists()) {
            // The result of mkdirs is ignored, and the directory is recreated on demand by every
            // call.
            baseDir.mkdirs()
        }
        return baseDir
    }

    /**
     * The name depends only on the version code, so 57 gives "SolriLor_57.apk" and downloading the
     * same version again reuses that name.
     */
    fun apkFileName(versionCode: Int): String = "SolriLor_$versionCode.apk"

    fun apkFile(versionCode: Int): File = File(updatesDirectory(), apkFileName(versionCode))

    fun enqueue(apkHttpsUrl: String, versionCode: Int, versionName: String): Long? {
        // A cheap prefix check rejects non-HTTPS strings before parsing. The parsed scheme and
        // host are still checked below, because the prefix alone does not pin the host.
        if (!apkHttpsUrl.startsWith("https://")) {
            return null
        }
        val uri = try {
            Uri.parse(apkHttpsUrl)
        } catch (_: Exception) {
            return null
        }
        // Only HTTPS downloads from the update host are accepted.
        if (uri.scheme?.equals("https", ignoreCase = true) != true ||
            !uri.host.equals("updates.example", ignoreCase = true)
        ) {
            return null
        }

        val targetFile = apkFile(versionCode)
        // An earlier file for this version is removed before queueing, so an old or partial copy
        // is not what apkFile points to later.
        if (targetFile.exists()) {
            targetFile.delete()
        }

        // The destination uses the same directory name and file name as apkFile, which is where
        // resolveDownloadedFile looks first. The notification stays visible, and metered and
        // roaming networks are allowed.
        val request = DownloadManager.Request(uri)
            .setTitle("SolriLor")
            .setDescription("Обновление $versionName")
            .setMimeType(UpdateConstants.APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setDestinationInExternalFilesDir(
                context,
                UpdateConstants.UPDATES_DIR_NAME,
                targetFile.name,
            )
        // Returns the DownloadManager id, or null if the service throws while accepting the
        // request.
        return try {
            downloadManager.enqueue(request)
        } catch (_: Exception) {
            null
        }
    }

    fun query(downloadId: Long): DownloadQueryResult {
        // A negative id means no download, and it never reaches DownloadManager.
        if (downloadId < 0) {
            return DownloadQueryResult(DownloadQueryStatus.UNKNOWN)
        }
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor: Cursor? = try {
            downloadManager.query(query)
        } catch (_: Exception) {
            return DownloadQueryResult(DownloadQueryStatus.UNKNOWN)
        }
        try {
            cursor.use {
                // No row for the id, for example after remove, gives UNKNOWN. The use block closes
                // the cursor on every return path.
                if (it == null || !it.moveToFirst()) {
                    return DownloadQueryResult(DownloadQueryStatus.UNKNOWN)
                }
                val statusCol = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val localUriCol = it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val bytesCol = it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalCol = it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val reasonCol = it.getColumnIndex(DownloadManager.COLUMN_REASON)
                // A missing status column counts as FAILED. Missing size or reason columns give
                // -1, so callers can tell an unknown value from zero.
                val status = if (statusCol >= 0) it.getInt(statusCol) else DownloadManager.STATUS_FAILED
                val localUri = if (localUriCol >= 0) {
                    it.getString(localUriCol)?.let(Uri::parse)
                } else {
                    null
                }
                val bytesSoFar = if (bytesCol >= 0) it.getLong(bytesCol) else -1L
                val totalBytes = if (totalCol >= 0) it.getLong(totalCol) else -1L
                val reason = if (reasonCol >= 0) it.getInt(reasonCol) else -1
                return DownloadQueryResult(
                    status = when (status) {
                        DownloadManager.STATUS_PENDING -> DownloadQueryStatus.PENDING
                        // Paused downloads are reported as RUNNING, so callers see them as still
                        // in progress.
                        DownloadManager.STATUS_RUNNING,
                        DownloadManager.STATUS_PAUSED -> DownloadQueryStatus.RUNNING
                        DownloadManager.STATUS_SUCCESSFUL -> DownloadQueryStatus.SUCCESSFUL
                        DownloadManager.STATUS_FAILED -> DownloadQueryStatus.FAILED
                        else -> DownloadQueryStatus.UNKNOWN
                    },
                    localUri = localUri,
                    bytesDownloaded = bytesSoFar,
                    totalBytes = totalBytes,
                    reason = reason,
                )
            }
        } catch (_: Exception) {
            // Errors while reading the row also become UNKNOWN instead of escaping.
            return DownloadQueryResult(DownloadQueryStatus.UNKNOWN)
        }
    }

    fun remove(downloadId: Long) {
        // A negative id is a no-op, which matches how query treats it.
        if (downloadId < 0) {
            return
        }
        try {
            downloadManager.remove(downloadId)
        } catch (_: Exception) {
            // Ignore cleanup failures.
        }
    }

    /**
     * Deletes every .apk file in the updates directory except the one for keepVersionCode. With
     * null, no name matches, so every APK is deleted.
     */
    fun deleteStaleApks(keepVersionCode: Int?) {
        val dir = updatesDirectory()
        val keepFileName = keepVersionCode?.let(::apkFileName)
        dir.listFiles()?.forEach { file ->
            if (!file.isFile || !file.name.endsWith(".apk")) {
                return@forEach
            }
            if (file.name != keepFileName) {
                file.delete()
            }
        }
    }

    fun resolveDownloadedFile(versionCode: Int, localUri: Uri?): File? {
        val preferred = apkFile(versionCode)
        // The expected per-version file wins when it exists and is non-empty. An empty file counts
        // as missing.
        if (preferred.isFile && preferred.length() > 0) {
            return preferred
        }
        if (localUri == null) {
            return null
        }
        // Only file-scheme local URIs are followed. A content URI yields null because no path is
        // read from it.
        val path = if (localUri.scheme == ContentResolver.SCHEME_FILE) {
            localUri.path
        } else {
            null
        }
        if (path != null) {
            val file = File(path)
            if (file.isFile && file.length() > 0) {
                return file
            }
        }
        return null
    }
}
