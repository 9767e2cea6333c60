/*
 * Handles WebView permission requests for the microphone only. evaluate returns PROCEED_AUDIO_ONLY
 * only when the origin passes isTrustedMicrophoneOrigin and the request includes audio capture.
 * resourcesToGrant then reduces the request to just the audio resource, so video capture is never
 * part of what it returns.
 */
package ru.solrilor.notifications.webview

import java.net.URI

/**
 * Microphone-only policy for WebView `onPermissionRequest`.
 */
object WebViewMicrophonePermissionPolicy {
    val TRUSTED_HOSTS: Set<String> =
        setOf(
            "lessons-app.example",
            "www.lessons-app.example",
        )

    const val RESOURCE_AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE"
    const val RESOURCE_VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE"

    fun evaluate(
        origin: String?,
        resources: Array<String>?,
        trustedHosts: Set<String> = TRUSTED_HOSTS,
    ): Decision {
        if (!isTrustedMicrophoneOrigin(origin, trustedHosts)) {
            return Decision.DENY
        }
        if (resources == null || resources.isEmpty()) {
            return Decision.DENY
        }
        // Audio plus video gives PROCEED_AUDIO_ONLY; video alone gives DENY.
        val hasAudio = resources.any { it == RESOURCE_AUDIO_CAPTURE }
        return when {
            hasAudio -> Decision.PROCEED_AUDIO_ONLY
            else -> Decision.DENY
        }
    }

    fun isTrustedMicrophoneOrigin(
        origin: String?,
        trustedHosts: Set<String> = TRUSTED_HOSTS,
    ): Boolean {
        val raw = origin?.trim().orEmpty()
        if (raw.isEmpty()) return false
        return try {
            // Malformed input makes URI throw URISyntaxException, which the catch turns into
            // false.
            val uri = URI(raw)
            if (!uri.scheme.equals("https", ignoreCase = true)) return false
            val host = uri.host?.lowercase() ?: return false
            if (host !in trustedHosts) return false
            val port = uri.port
            port == -1 || port == 443
        } catch (_: Exception) {
            false
        }
    }

    /** Resources to grant on [android.webkit.PermissionRequest] after policy allows. */
    fun resourcesToGrant(resources: Array<String>?): Array<String> =
        when {
            // An empty result means nothing is granted, matching DENY for the same input.
            resources.isNullOrEmpty() -> emptyArray()
            resources.any { it == RESOURCE_AUDIO_CAPTURE } ->
                arrayOf(RESOURCE_AUDIO_CAPTURE)
            else -> emptyArray()
        }

    enum class Decision {
        PROCEED_AUDIO_ONLY,
        DENY,
    }
}
