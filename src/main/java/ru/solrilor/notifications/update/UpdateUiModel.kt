/*
 * Either nothing is shown, or a banner described by resource ids; actionResId is null when there
 * is no button label.
 */
package ru.solrilor.notifications.update

sealed class UpdateUiModel {
    data object Hidden : UpdateUiModel()

    data class Banner(
        val messageResId: Int,
        val actionResId: Int?,
        val versionName: String? = null,
        val useVersionInReadyMessage: Boolean = false,
        val action: UpdateUiAction,
    ) : UpdateUiModel()
}
