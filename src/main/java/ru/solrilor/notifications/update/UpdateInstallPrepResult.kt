/*
 * Outcome of preparing an install: an intent to start, a missing permission, or a failure reason
 * code.
 */
package ru.solrilor.notifications.update

import android.content.Intent

sealed class UpdateInstallPrepResult {
    data class LaunchInstaller(val intent: Intent) : UpdateInstallPrepResult()
    data object NeedUnknownAppsPermission : UpdateInstallPrepResult()
    data class Failed(val reason: String) : UpdateInstallPrepResult()
}
