/*
 * Records microphone audio into an AAC file in an MPEG-4 container under a cache directory. On
 * stop it reads the whole file into memory, deletes it, and returns the bytes with the filename
 * and MIME type. The recorder, output file and request id are set together only after recording
 * has actually begun, and phase gates each call. Every failure after stop's phase check goes
 * through releaseAll, which clears all three and returns phase to IDLE. Callers run start and then
 * stop or cancel; destroy may be called at any time.
 */
package ru.solrilor.notifications.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.util.Date

/**
 * Native [MediaRecorder] capture from [MediaRecorder.AudioSource.MIC]; no more than one session.
 */
class NativeVoiceRecorderSession(
    private val appContext: Context,
    private val filesDirProvider: () -> File = { NativeVoiceBridgeController.cacheDir(appContext) }
) : NativeVoiceCaptureEngine {

    // Result of start; Failed carries a policy error code plus a short detail, usually an
    // exception class name or a fixed tag.
    sealed class StartResult {
        data class Started(val requestId: String) : StartResult()
        data class Failed(val code: String, val detail: String) : StartResult()
    }

    // Result of stop; Completed holds the entire recording as a byte array, so its size is bounded
    // by the policy's raw-size check.
    sealed class StopResult {
        data class Completed(
            val requestId: String,
            val mimeType: String,
            val filename: String,
            val bytes: ByteArray
        ) : StopResult()

        data class Failed(val code: String, val detail: String) : StopResult()
    }

    // These three fields are non-null only between a successful start and the matching stop,
    // cancel or destroy.
    private var mediaRecorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var storedRequestId: String? = null

    // Moves from IDLE to RECORDING in start, and from RECORDING through STOPPING to IDLE in stop;
    // releaseAll resets it to IDLE from any phase.
    override var phase: NativeVoiceRecorderPolicy.Phase = NativeVoiceRecorderPolicy.Phase.IDLE
        private set

    override fun activeRequestId(): String? = storedRequestId

    override fun start(requestId: String): StartResult {
        if (!NativeVoiceRecorderPolicy.canStart(phase)) {
            return StartResult.Failed(NativeVoiceRecorderPolicy.ERR_BUSY, "already_active")
        }
        val dir = filesDirProvider()
        if (!dir.exists() && !dir.mkdirs()) {
            return StartResult.Failed(NativeVoiceRecorderPolicy.ERR_START_FAILED, "mkdir")
        }
        // The name comes from the current time, so a leftover file with the same name is deleted
        // first to make the recorder write a fresh one.
        val name = NativeVoiceRecorderPolicy.makeVoiceFilename(Date())
        val out = File(dir, name)
        if (out.exists() && !out.delete()) {
            return StartResult.Failed(NativeVoiceRecorderPolicy.ERR_START_FAILED, "stale_file")
        }

        // If construction fails, nothing has been allocated yet, so the method returns without
        // cleanup.
        val recorder = try {
            createMediaRecorder(appContext)
        } catch (e: Exception) {
            return StartResult.Failed(NativeVoiceRecorderPolicy.ERR_START_FAILED, e.javaClass.simpleName)
        }
        // MediaRecorder needs this order: source, format, encoder and its settings, output path,
        // then prepare and start; setting the encoder before the format throws
        // IllegalStateException.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(128_000)
            recorder.setAudioSamplingRate(44_100)
            recorder.setOutputFile(out.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            // Releases the recorder and removes any partial file, but leaves the fields untouched
            // so phase stays IDLE.
            safeRelease(recorder)
            deleteQuietly(out)
            return StartResult.Failed(NativeVoiceRecorderPolicy.ERR_START_FAILED, e.javaClass.simpleName)
        }

        // Fields are committed only after start succeeded, so a failed start never leaves the
        // session busy.
        mediaRecorder = recorder
        outputFile = out
        storedRequestId = requestId
        phase = NativeVoiceRecorderPolicy.Phase.RECORDING
        return StartResult.Started(requestId)
    }

    override fun stop(): StopResult {
        if (!NativeVoiceRecorderPolicy.canStop(phase)) {
            return StopResult.Failed(NativeVoiceRecorderPolicy.ERR_NOT_RECORDING, phase.name)
        }
        // The id and file are captured here because releaseAll clears the fields on any later
        // failure.
        val requestId = storedRequestId.orEmpty()
        val file = outputFile
        // If recorder.stop throws, releaseAll still sees STOPPING and tries stop again, with that
        // second attempt guarded, before releasing.
        phase = NativeVoiceRecorderPolicy.Phase.STOPPING

        val recorder = mediaRecorder
        if (recorder != null) {
            try {
                recorder.stop()
            } catch (e: Exception) {
                releaseAll(deleteFile = true)
                return StopResult.Failed(NativeVoiceRecorderPolicy.ERR_STOP_FAILED, e.javaClass.simpleName)
            }
        }
        // After a successful stop the field is nulled, so a later releaseAll does not stop or
        // release the recorder again.
        safeRelease(recorder)
        mediaRecorder = null

        if (file == null || !file.exists()) {
            releaseAll(deleteFile = true)
            return StopResult.Failed(NativeVoiceRecorderPolicy.ERR_STOP_FAILED, "missing_file")
        }
        // A zero length is reported as a stop failure and any other disallowed length as too
        // large; for example, 0 bytes gives ERR_STOP_FAILED with "size=0".
        val size = file.length()
        if (!NativeVoiceRecorderPolicy.isRawSizeAllowed(size)) {
            releaseAll(deleteFile = true)
            val code = if (size == 0L) NativeVoiceRecorderPolicy.ERR_STOP_FAILED else NativeVoiceRecorderPolicy.ERR_TOO_LARGE
            return StopResult.Failed(code, "size=$size")
        }

        val bytes = try {
            file.readBytes()
        } catch (e: Exception) {
            releaseAll(deleteFile = true)
            return StopResult.Failed(NativeVoiceRecorderPolicy.ERR_STOP_FAILED, e.javaClass.simpleName)
        }
        // The name is read before deletion. The fields are then cleared so the session is IDLE
        // even if the checks on the bytes below fail.
        val name = file.name
        deleteQuietly(file)
        outputFile = null
        storedRequestId = null
        phase = NativeVoiceRecorderPolicy.Phase.IDLE
        // These checks repeat on the bytes actually read, which can differ from the earlier
        // length() result.
        if (bytes.isEmpty()) {
            return StopResult.Failed(NativeVoiceRecorderPolicy.ERR_STOP_FAILED, "empty")
        }
        if (!NativeVoiceRecorderPolicy.isRawSizeAllowed(bytes.size.toLong())) {
            return StopResult.Failed(NativeVoiceRecorderPolicy.ERR_TOO_LARGE, "size=${bytes.size}")
        }
        return StopResult.Completed(requestId, NativeVoiceRecorderPolicy.RESULT_MIME, name, bytes)
    }

    // Does nothing when idle; otherwise stops if needed, releases, and deletes the partial file.
    override fun cancel() {
        if (phase == NativeVoiceRecorderPolicy.Phase.IDLE) return
        releaseAll(deleteFile = true)
    }

    override fun destroy() {
        releaseAll(deleteFile = true)
    }

    // Nulls the recorder field before stopping, so a repeated call finds nothing to stop. Stop is
    // attempted only in RECORDING or STOPPING, and release runs even if stop throws.
    private fun releaseAll(deleteFile: Boolean) {
        val recorder = mediaRecorder
        mediaRecorder = null
        if (recorder != null) {
            try {
                if (phase == NativeVoiceRecorderPolicy.Phase.RECORDING ||
                    phase == NativeVoiceRecorderPolicy.Phase.STOPPING
                ) {
                    try {
                        recorder.stop()
                    } catch (_: Exception) {
                    }
                }
            } finally {
                safeRelease(recorder)
            }
        }
        val file = outputFile
        outputFile = null
        if (deleteFile) {
            deleteQuietly(file)
        }
        storedRequestId = null
        phase = NativeVoiceRecorderPolicy.Phase.IDLE
    }

    // From Android S (API 31) the constructor takes a Context; older versions only have the
    // deprecated no-argument constructor.
    private fun createMediaRecorder(context: Context): MediaRecorder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
    }

    // Reset and release are guarded separately, so a failing reset still lets release run.
    private fun safeRelease(recorder: MediaRecorder?) {
        if (recorder == null) return
        try {
            recorder.reset()
        } catch (_: Exception) {
        }
        try {
            recorder.release()
        } catch (_: Exception) {
        }
    }

    // The result of delete is ignored, so a file that cannot be removed stays on disk without any
    // error.
    private fun deleteQuietly(file: File?) {
        if (file == null) return
        try {
            if (file.exists()) {
                file.delete()
            }
        } catch (_: Exception) {
        }
    }

    companion object {
        /** Quietly deletes the files directly inside [dir]. */
        fun deleteRecordingTree(dir: File) {
            if (!dir.exists()) return
            // listFiles returns null when dir is not a directory or cannot be read. Only direct
            // children are deleted, and a non-empty subdirectory stays because delete fails on it.
            dir.listFiles()?.forEach { child ->
                try {
                    child.delete()
                } catch (_: Exception) {
                }
            }
        }
    }
}
