package ru.solrilor.notifications.voice

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ru.solrilor.notifications.webview.WebViewMicrophonePermissionPolicy

/**
 * Чистая политика нативного захвата голоса:
 * - строгий allowlist WebView-origin;
 * - разбор JSON-команд `voice:start` / `voice:stop` / `voice:cancel` с валидным `requestId`;
 * - проверки допустимых переходов состояний записи;
 * - имя файла, тип результата и лимит сырых байтов.
 *
 * Нет Android-импортов — чистые функции.
 */
object NativeVoiceRecorderPolicy {
    enum class Phase { IDLE, RECORDING, STOPPING }

    enum class Command { START, STOP, CANCEL }

    /** Формат результата и лимит размера сырых байтов. */
    const val RESULT_MIME = "audio/mp4"
    const val RESULT_EXTENSION = "m4a"
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    const val MAX_RAW_BYTES: Long = 8L * 1024 * 1024

    const val JS_OBJECT_NAME = "solriLorVoice"

    // Исходящие типы событий.
    const val EVT_STARTED = "voice:started"
    const val EVT_COMPLETED = "voice:completed"
    const val EVT_ERROR = "voice:error"
    const val EVT_CANCELLED = "voice:cancelled"

    // Входящие команды.
    const val CMD_START = "voice:start"
    const val CMD_STOP = "voice:stop"
    const val CMD_CANCEL = "voice:cancel"

    // Коды ошибок.
    const val ERR_PERMISSION_DENIED = "permission_denied"
    const val ERR_START_FAILED = "start_failed"
    const val ERR_STOP_FAILED = "stop_failed"
    const val ERR_NOT_RECORDING = "not_recording"
    const val ERR_BUSY = "busy"
    const val ERR_TOO_LARGE = "too_large"
    const val ERR_MALFORMED = "malformed"
    const val ERR_UNKNOWN_COMMAND = "unknown_command"
    const val ERR_BRIDGE = "bridge_error"

    /** Строгий allowlist прод-origin (с www и без). Fail-closed для всего другого. */
    val ALLOWED_ORIGINS: Set<String> = setOf(
        "https://lessons-app.example",
        "https://www.lessons-app.example",
    )

    fun isAllowedBridgeOrigin(origin: String?): Boolean {
        val candidate = origin?.trim().orEmpty()
        if (candidate.isEmpty()) return false
        // An exact match skips URI parsing. Anything else must be https on a trusted host.
        if (candidate in ALLOWED_ORIGINS) return true
        // A malformed URI throws, and that is treated as not allowed.
        return runCatching {
            val uri = URI(candidate)
            // The port is -1 when none is given, so only an omitted port or 443 passes. For
            // example, ":8443" is rejected.
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host?.lowercase() in WebViewMicrophonePermissionPolicy.TRUSTED_HOSTS &&
                // Только порт https по умолчанию.
                uri.port in listOf(-1, 443)
        }.getOrDefault(false)
    }

    data class ParsedCommand(val command: Command, val requestId: String)

    /** null — неизвестный тип команды, пустой или слишком длинный requestId. */
    fun parseCommand(type: String?, requestId: String?): ParsedCommand? {
        val id = requestId?.trim().orEmpty()
        /**
         * The limit applies after trimming, and the trimmed id is what is returned.
         */
        if (id.isEmpty() || id.length > 64) {
            return null
        }
        /**
         * The type is trimmed but matched case-sensitively.
         */
        val command = when (type?.trim()) {
            CMD_START -> Command.START
            CMD_STOP -> Command.STOP
            CMD_CANCEL -> Command.CANCEL
            else -> return null
        }
        return ParsedCommand(command, id)
    }

    fun canStart(phase: Phase): Boolean = phase == Phase.IDLE

    fun canStop(phase: Phase): Boolean = phase == Phase.RECORDING

    /**
     * Cancel is accepted while stopping as well, but not when idle.
     */
    fun canCancel(phase: Phase): Boolean = phase == Phase.RECORDING || phase == Phase.STOPPING

    fun makeVoiceFilename(at: Date = Date()): String {
        // A new formatter is built on each call. The name has the form voice-yyyyMMdd-HHmmss.m4a
        // in the device time zone.
        val fmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        fmt.timeZone = TimeZone.getDefault()
        return "voice-${fmt.format(at)}.$RESULT_EXTENSION"
    }

    /**
     * Zero is rejected, and exactly 8,388,608 bytes is still allowed.
     */
    fun isRawSizeAllowed(byteCount: Long): Boolean = byteCount > 0L && byteCount <= MAX_RAW_BYTES
}
