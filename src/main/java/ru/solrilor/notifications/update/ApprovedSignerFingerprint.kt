package ru.solrilor.notifications.update

/** Approved signer fingerprint для APK updater. */
object ApprovedSignerFingerprint {

    const val VALUE: String =
        "36:11:19:3B:CE:30:19:55:5F:F2:E7:5D:07:55:CD:C5:B2:F6:19:39:F7:E8:B6:30:BE:AA:B4:EF:0A:47:62:23"

    /** Нормализация для сравнения (uppercase hex без двоеточий и пробелов). */
    fun normalize(fingerprint: String): String =
        fingerprint.trim().uppercase().replace(":", "").replace(" ", "")

    /**
     * Empty or whitespace-only input never matches, even if approved is empty too. Colons, spaces
     * and case are ignored, so "ab:cd" matches "ABCD".
     */
    fun matches(fingerprint: String, approved: String = VALUE): Boolean {
        val normalizedActual = normalize(fingerprint)
        val normalizedApproved = normalize(approved)
        return normalizedActual.isNotEmpty() && normalizedActual == normalizedApproved
    }

    /** Конвертирует raw SHA-256 digest signing certificate в colon-hex fingerprint. */
    fun formatColonSeparated(sha256Bytes: ByteArray): String =
        sha256Bytes.joinToString(separator = ":") { byte -> "%02X".format(byte) }
}
