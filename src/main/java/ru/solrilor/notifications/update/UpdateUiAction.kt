/*
 * Names the behavior of a banner's button, which UpdateUiMapper chooses per phase.
 */
package ru.solrilor.notifications.update

enum class UpdateUiAction {
    NONE,
    INSTALL,
    OPEN_UNKNOWN_APPS_SETTINGS,
    DISMISS_FAILURE,
}
