/*
 * Carries the mapper's choice of status text, its optional format argument, and the visibility,
 * label and action of the install button.
 */
package ru.solrilor.notifications.update

data class ServiceUpdateStatusModel(
    val statusVisible: Boolean,
    val statusMessageResId: Int?,
    val statusFormatArg: Any? = null,
    val installActionVisible: Boolean,
    val installActionResId: Int? = null,
    val installAction: UpdateUiAction = UpdateUiAction.NONE,
)
