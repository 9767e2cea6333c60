/*
 * Turns the raw notification permission facts into one of three UI states.
 */
package ru.solrilor.notifications.notifications

import android.os.Build

object NotificationPermissionMapper {
    fun map(
        sdkInt: Int,
        runtimePermissionGranted: Boolean,
        notificationsEnabled: Boolean,
        canRequestAgain: Boolean,
    ): NotificationPermissionUiState {
        // Before API 33, only the system switch counts. The runtime-permission and can-request
        // flags are ignored there.
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
            return if (notificationsEnabled) {
                NotificationPermissionUiState.GRANTED
            } else {
                NotificationPermissionUiState.DENIED
            }
        }
        return when {
            runtimePermissionGranted && notificationsEnabled ->
                NotificationPermissionUiState.GRANTED
            // If permission is granted but notifications are switched off, or if permission is
            // refused and cannot be asked for again, the else branch returns DENIED.
            !runtimePermissionGranted && canRequestAgain ->
                NotificationPermissionUiState.NEEDS_REQUEST
            else ->
                NotificationPermissionUiState.DENIED
        }
    }
}
