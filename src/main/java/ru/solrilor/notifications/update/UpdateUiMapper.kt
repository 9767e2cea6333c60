/*
 * Turns an update phase into what the banner shows. String resource ids arrive as parameters, so
 * the mapping is plain data. IDLE and CHECKING hide the banner, and every other phase yields a
 * Banner with a message, an optional button label and the action that button triggers. The when
 * has no else branch, so a new UpdatePhase value fails compilation until it is mapped here.
 */
package ru.solrilor.notifications.update

internal object UpdateUiMapper {
    fun map(
        phase: UpdatePhase,
        expectedVersionName: String?,
        downloadingMessageRes: Int,
        readyMessageRes: Int,
        readyWithVersionMessageRes: Int,
        readyActionRes: Int,
        permissionMessageRes: Int,
        permissionActionRes: Int,
        failedDownloadMessageRes: Int,
        failedVerificationMessageRes: Int,
    ): UpdateUiModel =
        when (phase) {
            UpdatePhase.IDLE,
            UpdatePhase.CHECKING,
            -> UpdateUiModel.Hidden
            // There is no button while downloading, but the version name is passed on for the
            // text.
            UpdatePhase.DOWNLOADING -> UpdateUiModel.Banner(
                messageResId = downloadingMessageRes,
                actionResId = null,
                versionName = expectedVersionName,
                useVersionInReadyMessage = false,
                action = UpdateUiAction.NONE,
            )
            // Example: a versionName of "2.3" picks readyWithVersionMessageRes and sets the flag
            // true. A null or "  " versionName picks readyMessageRes with the flag false, so the
            // two always agree.
            UpdatePhase.READY -> UpdateUiModel.Banner(
                messageResId = if (expectedVersionName.isNullOrBlank()) readyMessageRes else readyWithVersionMessageRes,
                actionResId = readyActionRes,
                versionName = expectedVersionName,
                useVersionInReadyMessage = !expectedVersionName.isNullOrBlank(),
                action = UpdateUiAction.INSTALL,
            )
            UpdatePhase.INSTALL_PERMISSION_REQUIRED -> UpdateUiModel.Banner(
                messageResId = permissionMessageRes,
                actionResId = permissionActionRes,
                versionName = expectedVersionName,
                useVersionInReadyMessage = false,
                action = UpdateUiAction.OPEN_UNKNOWN_APPS_SETTINGS,
            )
            // The failure banners drop the version name and carry no label resource, yet still
            // report DISMISS_FAILURE.
            UpdatePhase.FAILED_DOWNLOAD -> UpdateUiModel.Banner(
                messageResId = failedDownloadMessageRes,
                actionResId = null,
                versionName = null,
                useVersionInReadyMessage = false,
                action = UpdateUiAction.DISMISS_FAILURE,
            )
            UpdatePhase.FAILED_VERIFICATION -> UpdateUiModel.Banner(
                messageResId = failedVerificationMessageRes,
                actionResId = null,
                versionName = null,
                useVersionInReadyMessage = false,
                action = UpdateUiAction.DISMISS_FAILURE,
            )
        }
}
