/*
 * Pure version-code comparisons: whether the remote build is newer, and whether a pending update
 * has already been installed.
 */
package ru.solrilor.notifications.update

object UpdateDecision {
    fun availability(installedVersionCode: Int, remoteLatestVersionCode: Int): UpdateAvailability =
        if (remoteLatestVersionCode > installedVersionCode) {
            UpdateAvailability.UPDATE_AVAILABLE
        } else {
            UpdateAvailability.NO_UPDATE
        }

    /**
     * True once the installed code reaches the expected one, so installed 15 against pending 15
     * gives true.
     */
    fun shouldClearStalePending(installedVersionCode: Int, pendingExpectedVersionCode: Int): Boolean =
        installedVersionCode >= pendingExpectedVersionCode
}
