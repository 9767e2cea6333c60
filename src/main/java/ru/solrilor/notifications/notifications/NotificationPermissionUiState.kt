/*
 * The states that NotificationPermissionMapper returns.
 */
package ru.solrilor.notifications.notifications

enum class NotificationPermissionUiState {
    GRANTED,
    DENIED,
    NEEDS_REQUEST,
}
