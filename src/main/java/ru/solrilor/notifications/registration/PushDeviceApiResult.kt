/*
 * Outcomes of a push-device request; the client returns Network for a thrown exception and Unknown
 * for a reply matching no other case.
 */
package ru.solrilor.notifications.registration

sealed class PushDeviceApiResult {
    data object Success : PushDeviceApiResult()
    data object Unauthorized : PushDeviceApiResult()
    data object Forbidden : PushDeviceApiResult()
    data object Conflict : PushDeviceApiResult()
    data object Network : PushDeviceApiResult()
    data object Unknown : PushDeviceApiResult()
}
