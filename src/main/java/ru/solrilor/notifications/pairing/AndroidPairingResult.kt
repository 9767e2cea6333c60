package ru.solrilor.notifications.pairing

/** Итог завершения привязки (`POST /api/android/pair/complete`). */
sealed class AndroidPairingResult {
    /** Привязка завершена. */
    data object Success : AndroidPairingResult()

    /** Привязка не удалась; [kind] — категория для UX. */
    data class Failure(val kind: FailureKind) : AndroidPairingResult()
}
