package ru.solrilor.notifications.pairing

/**
 * Нормализация кода сопряжения перед HTTP-вызовом:
 * убираем пробелы/переносы по краям и внутри.
 */
object AndroidPairingCodeNormalizer {

    const val EXPECTED_LENGTH = 22

    fun normalize(raw: String): String = raw.trim().replace(Regex("\\s+"), "")

    /**
     * Expects normalize() output. isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    fun isWellFormed(normalized: String): Boolean =
        normalized.length == EXPECTED_LENGTH &&
            normalized.all { it.isLetterOrDigit() || it == '_' || it == '-' }
}
