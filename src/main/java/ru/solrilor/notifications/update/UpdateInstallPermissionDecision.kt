/*
 * Reduces the phase and install-permission flags to whether the installer may launch or settings
 * are needed.
 */
package ru.solrilor.notifications.update

internal object UpdateInstallPermissionDecision {
    fun canLaunchInstaller(phaseIsReadyOrPermission: Boolean, canRequestPackageInstalls: Boolean): Boolean =
        phaseIsReadyOrPermission && canRequestPackageInstalls

    fun needsSettings(canRequestPackageInstalls: Boolean): Boolean = !canRequestPackageInstalls
}
