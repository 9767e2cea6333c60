package ru.solrilor.notifications.voice

/**
 * Движок захвата голоса. Реализация — [NativeVoiceRecorderSession];
 * контракт используется контроллером моста.
 */
interface NativeVoiceCaptureEngine {
    val phase: NativeVoiceRecorderPolicy.Phase

    fun activeRequestId(): String?

    fun start(requestId: String): NativeVoiceRecorderSession.StartResult

    /**
     * The engine takes no id on stop; the controller checks the active id beforehand.
     */
    fun stop(): NativeVoiceRecorderSession.StopResult

    fun cancel()

    fun destroy()
}
