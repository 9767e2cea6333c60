/*
 * Validates update manifest JSON field by field and returns an error code for the first failing
 * check, or an UpdateManifest with trimmed values and a lowercase digest. The APK location is
 * taken either as a path under the download prefix or as an absolute HTTPS URL whose host equals
 * the configured origin's host. The final URL is always rebuilt from that origin, never from the
 * manifest. manifestUrl and parse should get the same httpsOrigin so the manifest and the APK
 * resolve against one host.
 */
package ru.solrilor.notifications.update

import java.net.URI
import java.util.Locale
import org.json.JSONObject

/** Parses and validates public Android update manifest (no origin from manifest). */
object UpdateManifestParser {
    const val DEFAULT_HTTPS_ORIGIN = "https://updates.example"

    const val MANIFEST_PATH = "/downloads/android/android-update-manifest.json"

    const val APK_PATH_PREFIX = "/downloads/android/"

    private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")

    fun manifestUrl(httpsOrigin: String = DEFAULT_HTTPS_ORIGIN): String {
        val origin = httpsOrigin.trim().trimEnd('/')
        // require throws IllegalArgumentException rather than returning null, unlike
        // resolveApkHttpsUrl.
        require(origin.startsWith("https://")) { "https_origin_required" }
        return origin + MANIFEST_PATH
    }

    fun parse(rawJson: String, httpsOrigin: String = DEFAULT_HTTPS_ORIGIN): UpdateManifestParseResult {
        val json =
            try {
                JSONObject(rawJson)
            } catch (_: Exception) {
                return UpdateManifestParseResult.Error("malformed_json")
            }
        val latestVersionCode = json.optInt("latestVersionCode", -1)
        // The has check separates a missing key from a present one, and zero or negative codes are
        // also rejected.
        if (latestVersionCode <= 0 || !json.has("latestVersionCode")) {
            return UpdateManifestParseResult.Error("invalid_latestVersionCode")
        }
        val latestVersionName = json.optString("latestVersionName", "").trim()
        if (latestVersionName.isEmpty()) {
            return UpdateManifestParseResult.Error("invalid_latestVersionName")
        }
        val minSupported = json.optInt("minSupportedVersionCode", -1)
        if (minSupported <= 0 || !json.has("minSupportedVersionCode")) {
            return UpdateManifestParseResult.Error("invalid_minSupportedVersionCode")
        }
        // Equal codes pass, but minSupported 5 with latest 4 fails.
        if (minSupported > latestVersionCode) {
            return UpdateManifestParseResult.Error("minSupportedVersionCode_exceeds_latest")
        }
        val apkUrlRaw = json.optString("apkUrl", "").trim()
        // Any rejection inside the resolver, whatever the reason, surfaces as the single
        // invalid_apkUrl code.
        val apkUrl = resolveApkHttpsUrl(apkUrlRaw, httpsOrigin)
            ?: return UpdateManifestParseResult.Error("invalid_apkUrl")
        val sha256 = json.optString("sha256", "").trim()
        // The hex must be exactly 64 characters of either case, with nothing around it after
        // trimming.
        if (!SHA256_HEX.matches(sha256)) {
            return UpdateManifestParseResult.Error("invalid_sha256")
        }
        val notes = json.optString("notes", "").trim()
        if (notes.isEmpty()) {
            return UpdateManifestParseResult.Error("invalid_notes")
        }
        return UpdateManifestParseResult.Ok(
            UpdateManifest(
                latestVersionCode = latestVersionCode,
                latestVersionName = latestVersionName,
                minSupportedVersionCode = minSupported,
                apkHttpsUrl = apkUrl,
                sha256 = sha256.lowercase(Locale.ROOT),
                notes = notes,
            ),
        )
    }

    /**
     * Resolves [apkUrl] to an absolute HTTPS URL only if it is allowlisted under [APK_PATH_PREFIX].
     */
    fun resolveApkHttpsUrl(apkUrl: String, httpsOrigin: String = DEFAULT_HTTPS_ORIGIN): String? {
        // Returns null on any rejection and never throws, so callers only need a null check.
        val trimmed = apkUrl.trim()
        if (trimmed.isEmpty()) return null
        // The raw text is screened before parsing, so traversal, query or fragment text never
        // reaches URI handling.
        if (trimmed.contains("..") || trimmed.contains("?") || trimmed.contains("#")) return null
        val origin = httpsOrigin.trim().trimEnd('/')
        if (!origin.startsWith("https://")) return null
        // An origin that does not parse, or has no host, rejects every APK URL.
        val allowedHost = try {
            URI(origin).host?.lowercase(Locale.ROOT)
        } catch (_: Exception) {
            null
        } ?: return null

        if (trimmed.startsWith("/")) {
            if (!isAllowlistedApkPath(trimmed)) return null
            return "$origin$trimmed"
        }
        if (trimmed.startsWith("https://")) {
            val uri = try {
                URI(trimmed)
            } catch (_: Exception) {
                return null
            }
            if (!uri.scheme.equals("https", ignoreCase = true)) return null
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            if (host != allowedHost) return null
            val path = uri.path ?: return null
            if (!isAllowlistedApkPath(path)) return null
            // Rebuilding from host and path drops any port or user info in the manifest URL.
            return "https://$allowedHost$path"
        }
        // Relative paths without a leading slash and non-HTTPS schemes end here.
        return null
    }

    /**
     * Rejects paths with traversal, an embedded scheme, a query or a fragment; the ".apk" suffix
     * check is case-sensitive.
     */
    fun isAllowlistedApkPath(path: String): Boolean {
        val normalized = path.trim()
        if (!normalized.startsWith(APK_PATH_PREFIX)) return false
        if (!normalized.endsWith(".apk")) return false
        return !normalized.contains("..") &&
            !normalized.contains("://") &&
            !normalized.contains("?") &&
            !normalized.contains("#")
    }
}
