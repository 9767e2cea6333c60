/*
 * Two-state pairing status that AccountConnectionStore derives from its stored boolean flag.
 */
package ru.solrilor.notifications.pairing

enum class AccountConnectionStatus {
    NOT_CONNECTED,
    CONNECTED,
}
