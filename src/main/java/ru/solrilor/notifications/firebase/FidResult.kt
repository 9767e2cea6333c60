package ru.solrilor.notifications.firebase

/** Outcome of looking up this installation's registered FID. */
sealed class FidResult {
    data class Ready(val fid: String) : FidResult()

    data object FirebaseNotConfigured : FidResult()

    /**
     * The store is still CONNECTING, so registration is pending or has not started.
     */
    data object NotRegisteredYet : FidResult()

    data class Failed(val reason: String) : FidResult()
}
