/*
 * The two results UpdateDecision.availability returns from comparing version codes.
 */
package ru.solrilor.notifications.update

enum class UpdateAvailability {
    NO_UPDATE,
    UPDATE_AVAILABLE,
}
