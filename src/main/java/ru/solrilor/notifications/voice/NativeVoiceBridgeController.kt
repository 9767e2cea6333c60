/*
 * Turns raw JSON command strings into JSON reply strings for a voice capture engine.
 * handleIncomingJson reads type and requestId through NativeVoiceBridgeMessages, validates them
 * with NativeVoiceRecorderPolicy.parseCommand, and then sends the command to the start, stop or
 * cancel handler. Each handler calls the shared engine and maps its result to a started,
 * completed, cancelled or error event. Every path through handleIncomingJson returns exactly one
 * Outbound, and destroy returns none. Recording state lives in the engine; the controller only
 * reads activeRequestId to guard stop.
 */
package ru.solrilor.notifications.voice

import android.content.Context
import java.io.File
import java.util.Base64

/**
 * Контроллер моста голосового захвата.
 * Принимает JSON-команды от шима, возвращает JSON-события.
 */
class NativeVoiceBridgeController(
    private val session: NativeVoiceCaptureEngine,
    private val hasRecordAudioPermission: () -> Boolean,
    private val encodeBase64: (ByteArray) -> String = { Base64.getEncoder().encodeToString(it) },
) {
    companion object {
        /**
         * Builds the session from the application context rather than from the context passed in.
         */
        fun create(context: Context, hasRecordAudioPermission: () -> Boolean): NativeVoiceBridgeController =
            NativeVoiceBridgeController(
                NativeVoiceRecorderSession(context.applicationContext),
                hasRecordAudioPermission,
            )

        /** Каталог в кэше приложения для сырого m4a. */
        fun cacheDir(context: Context): File = File(context.cacheDir, "native-voice")
    }

    // Holds one serialized JSON reply ready to send back.
    data class Outbound(val json: String)

    fun handleIncomingJson(raw: String?): List<Outbound> {
        /**
         * Null or whitespace-only input is rejected before any parsing, with an empty requestId
         * and the detail "empty".
         */
        if (raw.isNullOrBlank()) return listOf(Outbound(NativeVoiceBridgeMessages.error("", NativeVoiceRecorderPolicy.ERR_MALFORMED, "empty")))
        val (type, requestId) = NativeVoiceBridgeMessages.parseTypeAndRequestId(raw)
        val parsed = NativeVoiceRecorderPolicy.parseCommand(type, requestId)
        if (parsed == null) {
            return listOf(
                Outbound(
                    NativeVoiceBridgeMessages.error(
                        requestId?.trim().orEmpty(),
                        when {
                            // A missing or blank type or requestId gives malformed. If both are
                            // present but parseCommand rejected them, the error is
                            // unknown_command, which also covers a requestId longer than 64
                            // characters after trimming.
                            type.isNullOrBlank() || requestId.isNullOrBlank() -> NativeVoiceRecorderPolicy.ERR_MALFORMED
                            else -> NativeVoiceRecorderPolicy.ERR_UNKNOWN_COMMAND
                        },
                        type.orEmpty(),
                    ),
                ),
            )
        }
        return when (parsed.command) {
            NativeVoiceRecorderPolicy.Command.START -> listOf(handleStart(parsed.requestId))
            NativeVoiceRecorderPolicy.Command.STOP -> listOf(handleStop(parsed.requestId))
            NativeVoiceRecorderPolicy.Command.CANCEL -> listOf(handleCancel(parsed.requestId))
        }
    }

    // Releases the engine and emits no events.
    fun destroy(): List<Outbound> {
        session.destroy()
        return emptyList()
    }

    // Permission is checked before the engine is touched, so a denied start never reaches
    // session.start.
    private fun handleStart(requestId: String): Outbound {
        if (!hasRecordAudioPermission()) {
            return Outbound(
                NativeVoiceBridgeMessages.error(
                    requestId,
                    NativeVoiceRecorderPolicy.ERR_PERMISSION_DENIED,
                    "RECORD_AUDIO",
                ),
            )
        }
        return when (val r = session.start(requestId)) {
            is NativeVoiceRecorderSession.StartResult.Started ->
                Outbound(NativeVoiceBridgeMessages.event(NativeVoiceRecorderPolicy.EVT_STARTED, requestId))
            is NativeVoiceRecorderSession.StartResult.Failed ->
                Outbound(NativeVoiceBridgeMessages.error(requestId, r.code, r.detail))
        }
    }

    private fun handleStop(requestId: String): Outbound {
        // Mismatched requestId для активной сессии → busy (fail-fast, без кражи чужого stop).
        val active = session.activeRequestId()
        // With no active session (null), the command falls through to session.stop(), and whatever
        // it returns is mapped to the reply.
        if (active != null && active != requestId) {
            return Outbound(
                NativeVoiceBridgeMessages.error(requestId, NativeVoiceRecorderPolicy.ERR_BUSY, "request_mismatch"),
            )
        }
        return when (val r = session.stop()) {
            is NativeVoiceRecorderSession.StopResult.Completed -> {
                // The base64 string is computed before fill(0), because fill overwrites this same
                // array.
                val base64 = encodeBase64(r.bytes)
                // Не держим сырые байты дольше, чем нужно для кодирования.
                r.bytes.fill(0)
                // requestId из результата stop, если он не пустой, иначе из команды.
                val completedId = r.requestId.takeIf { it.isNotEmpty() } ?: requestId
                Outbound(
                    NativeVoiceBridgeMessages.completed(
                        requestId = completedId,
                        mimeType = r.mimeType,
                        filename = r.filename,
                        base64 = base64,
                    ),
                )
            }
            is NativeVoiceRecorderSession.StopResult.Failed ->
                Outbound(NativeVoiceBridgeMessages.error(requestId, r.code, r.detail))
        }
    }

    // Always answers cancelled with the command's requestId, whatever the engine's phase, since
    // session.cancel returns nothing.
    private fun handleCancel(requestId: String): Outbound {
        session.cancel()
        return Outbound(NativeVoiceBridgeMessages.event(NativeVoiceRecorderPolicy.EVT_CANCELLED, requestId))
    }
}
