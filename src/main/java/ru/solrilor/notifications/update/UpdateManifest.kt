package ru.solrilor.notifications.update

/** Параметры обновления из манифеста (JSON). */
data class UpdateManifest(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minSupportedVersionCode: Int,
    val apkHttpsUrl: String,
    val sha256: String,
    val notes: String,
)
