/*
 * Stages the update flow moves through, from checking to outcomes.
 */
package ru.solrilor.notifications.update

enum class UpdatePhase {
    IDLE,
    CHECKING,
    DOWNLOADING,
    READY,
    INSTALL_PERMISSION_REQUIRED,
    FAILED_DOWNLOAD,
    FAILED_VERIFICATION,
}
