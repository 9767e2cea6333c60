/*
 * Holds the fields sent when registering a push device and rejects, at construction, any platform
 * but ANDROID and any blank id. build trims its inputs and turns a blank appVersion into null
 * before those checks run.
 */
package ru.solrilor.notifications.registration

data class PushDeviceRegistrationPayload(
    val platform: String = PLATFORM_ANDROID,
    val installId: String,
    val firebaseInstallationId: String,
    val appVersion: String?,
) {
    init {
        // The default and the only accepted value are the same constant, so any other platform
        // throws IllegalArgumentException.
        require(platform == PLATFORM_ANDROID) { "unsupported_platform" }
        require(installId.isNotBlank()) { "invalid_install_id" }
        require(firebaseInstallationId.isNotBlank()) { "invalid_firebase_installation_id" }
    }

    /**
     * Keeps insertion order and includes appVersion even when null, unlike the body register
     * sends, which omits it.
     */
    fun toJsonObjectMap(): Map<String, Any?> =
        linkedMapOf(
            "platform" to platform,
            "installId" to installId,
            "firebaseInstallationId" to firebaseInstallationId,
            "appVersion" to appVersion,
        )

    companion object {
        const val PLATFORM_ANDROID = "ANDROID"

        fun build(
            installId: String,
            firebaseInstallationId: String,
            appVersion: String?,
        ): PushDeviceRegistrationPayload =
            PushDeviceRegistrationPayload(
                installId = installId.trim(),
                firebaseInstallationId = firebaseInstallationId.trim(),
                appVersion = appVersion?.trim()?.takeIf { it.isNotEmpty() },
            )
    }
}
