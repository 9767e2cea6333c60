/*
 * Chooses what the update status area shows from the current update phase, whether a manual check
 * is running, the outcome of the last manual check and the download progress. The result is a
 * ServiceUpdateStatusModel naming a message resource, an optional format argument and an optional
 * action button. The caller passes in every resource id, so the mapper only picks among them and
 * never looks anything up.
 */
package ru.solrilor.notifications.update

object ServiceUpdateStatusMapper {
    fun map(
        phase: UpdatePhase,
        manualCheckInProgress: Boolean,
        lastManualOutcome: ManualUpdateCheckOutcome?,
        progressPercent: Int?,
        checkingRes: Int,
        upToDateRes: Int,
        downloadingRes: Int,
        downloadingProgressRes: Int,
        readyRes: Int,
        installActionRes: Int,
        permissionRes: Int,
        permissionActionRes: Int,
        failedCheckRes: Int,
        failedDownloadRes: Int,
        failedVerificationRes: Int,
    ): ServiceUpdateStatusModel = when {
        // Branches are tried top to bottom, so a manual check in progress shows the checking
        // message even when the phase is DOWNLOADING or READY.
        manualCheckInProgress || phase == UpdatePhase.CHECKING -> ServiceUpdateStatusModel(
            statusVisible = true,
            statusMessageResId = checkingRes,
            statusFormatArg = null,
            installActionVisible = false,
            installActionResId = null,
            installAction = UpdateUiAction.NONE,
        )
        phase == UpdatePhase.DOWNLOADING -> {
            // A known percentage selects the format-string resource and becomes its argument. For
            // example, 40 gives downloadingProgressRes with argument 40, while null gives plain
            // downloadingRes with a null argument.
            val messageResId = if (progressPercent != null) downloadingProgressRes else downloadingRes
            ServiceUpdateStatusModel(
                statusVisible = true,
                statusMessageResId = messageResId,
                statusFormatArg = progressPercent,
                installActionVisible = false,
                installActionResId = null,
                installAction = UpdateUiAction.NONE,
            )
        }
        // READY and INSTALL_PERMISSION_REQUIRED are the only cases that show the action button,
        // and each binds a different action.
        phase == UpdatePhase.READY -> ServiceUpdateStatusModel(
            statusVisible = true,
            statusMessageResId = readyRes,
            statusFormatArg = null,
            installActionVisible = true,
            installActionResId = installActionRes,
            installAction = UpdateUiAction.INSTALL,
        )
        // Here the button sends the user to the unknown-apps settings rather than installing, so
        // the install can only follow once that permission is granted.
        phase == UpdatePhase.INSTALL_PERMISSION_REQUIRED -> ServiceUpdateStatusModel(
            statusVisible = true,
            statusMessageResId = permissionRes,
            statusFormatArg = null,
            installActionVisible = true,
            installActionResId = permissionActionRes,
            installAction = UpdateUiAction.OPEN_UNKNOWN_APPS_SETTINGS,
        )
        phase == UpdatePhase.FAILED_DOWNLOAD -> ServiceUpdateStatusModel(
            statusVisible = true,
            statusMessageResId = failedDownloadRes,
            statusFormatArg = null,
            installActionVisible = false,
            installActionResId = null,
            installAction = UpdateUiAction.NONE,
        )
        phase == UpdatePhase.FAILED_VERIFICATION -> ServiceUpdateStatusModel(
            statusVisible = true,
            statusMessageResId = failedVerificationRes,
            statusFormatArg = null,
            installActionVisible = false,
            installActionResId = null,
            installAction = UpdateUiAction.NONE,
        )
        // The last manual outcome is consulted only while IDLE, so any phase matched above takes
        // precedence over it.
        phase == UpdatePhase.IDLE && lastManualOutcome == ManualUpdateCheckOutcome.UP_TO_DATE -> ServiceUpdateStatusModel(
            statusVisible = true,
            statusMessageResId = upToDateRes,
            statusFormatArg = null,
            installActionVisible = false,
            installActionResId = null,
            installAction = UpdateUiAction.NONE,
        )
        // An IDLE phase with a null outcome falls through to the hidden model below.
        phase == UpdatePhase.IDLE && lastManualOutcome == ManualUpdateCheckOutcome.FAILED -> ServiceUpdateStatusModel(
            statusVisible = true,
            statusMessageResId = failedCheckRes,
            statusFormatArg = null,
            installActionVisible = false,
            installActionResId = null,
            installAction = UpdateUiAction.NONE,
        )
        else -> ServiceUpdateStatusModel(
            statusVisible = false,
            statusMessageResId = null,
            statusFormatArg = null,
            installActionVisible = false,
            installActionResId = null,
            installAction = UpdateUiAction.NONE,
        )
    }
}
