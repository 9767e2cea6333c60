/*
 * Holds the pairing-completion request fields, checks them on construction and renders them as
 * JSON by hand. build trims and normalizes raw input before the constructor checks run, so
 * whitespace-only ids fail there with IllegalArgumentException. toJson writes the five keys in a
 * fixed order, and toJsonObjectMap exposes the same fields as an ordered map.
 */
package ru.solrilor.notifications.pairing

/**
 * Тело `POST /api/android/pair/complete`.
 */
data class AndroidPairingCompletePayload(
    val pairingCode: String,
    val platform: String = PLATFORM_ANDROID,
    val installId: String,
    val firebaseInstallationId: String,
    val appVersion: String?,
) {
    init {
        // platform has a default but can still be passed explicitly, so any value other than
        // ANDROID is rejected.
        require(platform == PLATFORM_ANDROID)
        require(pairingCode.isNotBlank())
        require(installId.isNotBlank())
        require(firebaseInstallationId.isNotBlank())
    }

    /**
     * Ручной JSON без org.json.
     * Поля строковые; экранирование покрывает кавычки, обратный слеш, `\n`, `\r` и `\t`.
     */
    fun toJson(): String {
        val sb = StringBuilder()
        sb.append('{')
        sb.append("\"pairingCode\":\"").append(escapeJson(pairingCode)).append("\",")
        sb.append("\"platform\":\"").append(escapeJson(platform)).append("\",")
        sb.append("\"installId\":\"").append(escapeJson(installId)).append("\",")
        sb.append("\"firebaseInstallationId\":\"")
            .append(escapeJson(firebaseInstallationId))
            .append("\",")
        sb.append("\"appVersion\":")
        // appVersion may be null and is then written unquoted as JSON null, not as an empty
        // string.
        if (appVersion == null) sb.append("null") else sb.append('"').append(escapeJson(appVersion)).append('"')
        sb.append('}')
        return sb.toString()
    }

    fun toJsonObjectMap(): Map<String, Any?> = linkedMapOf(
        "pairingCode" to pairingCode,
        "platform" to platform,
        "installId" to installId,
        "firebaseInstallationId" to firebaseInstallationId,
        "appVersion" to appVersion,
    )

    companion object {
        const val PLATFORM_ANDROID = "ANDROID"

        // The code goes through AndroidPairingCodeNormalizer, so inner whitespace is removed too,
        // while the ids are only trimmed at the ends; an appVersion that trims to empty becomes
        // null.
        fun build(
            pairingCode: String,
            installId: String,
            firebaseInstallationId: String,
            appVersion: String?,
        ): AndroidPairingCompletePayload =
            AndroidPairingCompletePayload(
                pairingCode = AndroidPairingCodeNormalizer.normalize(pairingCode),
                installId = installId.trim(),
                firebaseInstallationId = firebaseInstallationId.trim(),
                appVersion = appVersion?.trim()?.takeIf { it.isNotEmpty() },
            )

        private fun escapeJson(value: String): String {
            val sb = StringBuilder(value.length + 8)
            for (ch in value) {
                // Only these five characters are rewritten and everything else is copied as is, so
                // a"b becomes a\"b.
                when (ch) {
                    '"' -> sb.append("\\\"")
                    '\\' -> sb.append("\\\\")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\t' -> sb.append("\\t")
                    else -> sb.append(ch)
                }
            }
            return sb.toString()
        }
    }
}
