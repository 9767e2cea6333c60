/*
 * Registration state held by FcmRegistrationStore and read by the coordinator and FidProvider.
 */
package ru.solrilor.notifications.firebase

enum class FcmReadiness {
    CONNECTING,
    READY,
    FAILED,
}
