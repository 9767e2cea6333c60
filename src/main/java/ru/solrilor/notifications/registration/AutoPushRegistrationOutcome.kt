/*
 * Result codes from the push registration coordinator. SKIPPED_* values name the guard that
 * stopped an attempt; the rest report a server result or revocation.
 */
package ru.solrilor.notifications.registration

/** Result of automatic push registration or revocation. */
enum class AutoPushRegistrationOutcome {
    SKIPPED_DISABLED,
    SKIPPED_PATH,
    SKIPPED_NO_SESSION,
    SKIPPED_ADMIN_OR_UNSUPPORTED,
    SKIPPED_ALREADY_REGISTERED,
    SKIPPED_FID_NOT_READY,
    SKIPPED_STALE_GENERATION,
    REGISTERED,
    REVOKED,
    UNAUTHORIZED,
    FORBIDDEN,
    CONFLICT,
    NETWORK,
    FAILED,
}
