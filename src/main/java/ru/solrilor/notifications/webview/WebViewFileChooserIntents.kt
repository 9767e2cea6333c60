/*
 * Builds the system chooser for WebView file inputs and reads its result. The caller creates a
 * cache file with createCaptureFile, turns it into a content URI with contentUriForCapture, and
 * passes that to buildChooserIntent. That method offers a GET_CONTENT picker filtered by
 * WebViewFileChooserLogic's MIME choice. When the input accepts images and a camera app resolves,
 * a camera capture intent that writes to that URI is added as an extra option. extractResultUris
 * then turns the returned Intent into a URI list.
 */
package ru.solrilor.notifications.webview

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import java.io.File
import ru.solrilor.notifications.update.UpdateConstants

/**
 * Intent helpers for WebView file input. Uses FileProvider for camera capture.
 */
object WebViewFileChooserIntents {
    const val CAMERA_CACHE_DIR = "camera"

    /**
     * Only the directory is created here, not the file itself. The millisecond timestamp keeps
     * names apart between captures.
     */
    fun createCaptureFile(context: Context): File {
        val dir = File(context.cacheDir, CAMERA_CACHE_DIR)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "capture_${System.currentTimeMillis()}.jpg")
    }

    /**
     * FileProvider throws IllegalArgumentException when the file lies outside the paths configured
     * for this authority, so the capture file must stay under the camera cache directory.
     */
    fun contentUriForCapture(context: Context, file: File): Uri =
        FileProvider.getUriForFile(
            context,
            UpdateConstants.FILE_PROVIDER_AUTHORITY,
            file,
        )

    fun buildChooserIntent(
        context: Context,
        fileChooserParams: WebChromeClient.FileChooserParams?,
        cameraOutputUri: Uri?,
        includeCamera: Boolean,
        chooserTitle: CharSequence,
    ): Intent {
        val acceptTypes = fileChooserParams?.acceptTypes
        val mimeType = WebViewFileChooserLogic.primaryAcceptMime(acceptTypes)
        // Null params count as single selection.
        val allowMultiple =
            fileChooserParams?.mode ==
                WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val initialIntents = mutableListOf<Intent>()
        // isImageAccept is true for missing or empty accept types, so an input with no accept
        // filter still offers the camera.
        if (includeCamera &&
            cameraOutputUri != null &&
            WebViewFileChooserLogic.isImageAccept(acceptTypes) &&
            isCameraAvailable(context)
        ) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri)
                // Setting clipData as well as EXTRA_OUTPUT lets the grant flags below apply to the
                // output URI when the intent is launched.
                clipData = ClipData.newUri(context.contentResolver, "capture", cameraOutputUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            // The chooser starts the camera indirectly, so read and write access is granted to
            // every package that resolves the capture intent.
            grantCameraUriPermissions(context, captureIntent, cameraOutputUri)
            initialIntents.add(captureIntent)
        }

        return Intent.createChooser(contentIntent, chooserTitle).apply {
            if (initialIntents.isNotEmpty()) {
                // Initial intents are shown next to the content pickers; without any, the chooser
                // holds only GET_CONTENT targets.
                putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())
            }
        }
    }

    fun isCameraAvailable(context: Context): Boolean =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.packageManager) != null

    private fun grantCameraUriPermissions(
        context: Context,
        cameraIntent: Intent,
        uri: Uri,
    ) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        val packageManager = context.packageManager
        val resInfoList = packageManager.queryIntentActivities(
            cameraIntent,
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        for (resolveInfo in resInfoList) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, flags)
        }
    }

    /** Collects result uris from the intent's clip data, falling back to its data uri. */
    fun extractResultUris(data: Intent?): List<Uri> {
        if (data == null) return emptyList()
        val clipData = data.clipData
        // Clip data with items takes priority over data.data; clip items without a URI are
        // skipped, so clip data with only such items gives an empty list, not the data URI.
        if (clipData != null && clipData.itemCount > 0) {
            return buildList {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i)?.uri?.let(::add)
                }
            }
        }
        data.data?.let { return listOf(it) }
        return emptyList()
    }
}
