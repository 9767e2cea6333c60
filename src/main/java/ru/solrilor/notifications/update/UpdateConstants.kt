package ru.solrilor.notifications.update

object UpdateConstants {

    const val APPLICATION_ID = "ru.solrilor.notifications"

    const val UPDATE_NOTIFICATION_ID = 42001

    const val EXTRA_FOCUS_UPDATE = "ru.solrilor.notifications.EXTRA_FOCUS_UPDATE"

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    const val CHECK_THROTTLE_MS = 60 * 60 * 1000L

    /** After this long, an in-flight download is considered stalled. */
    const val DOWNLOAD_STALL_THRESHOLD_MS = 12 * 60 * 1000L

    /**
     * Resolves to "ru.solrilor.notifications.update.fileprovider" and must match the declared
     * FileProvider authority.
     */
    const val FILE_PROVIDER_AUTHORITY = "$APPLICATION_ID.update.fileprovider"

    const val UPDATES_DIR_NAME = "updates"

    const val APK_MIME = "application/vnd.android.package-archive"
}
