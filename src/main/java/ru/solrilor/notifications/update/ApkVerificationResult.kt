/*
 * Outcome of APK verification: Ok, or Failed with a short reason code.
 */
package ru.solrilor.notifications.update

sealed class ApkVerificationResult {
    data object Ok : ApkVerificationResult()

    data class Failed(val reason: String) : ApkVerificationResult()
}
