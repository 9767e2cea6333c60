/*
 * Pairs an update phase with its optional diagnostic snapshot and progress.
 */
package ru.solrilor.notifications.update

internal data class UpdateForegroundSnapshot(
    val phase: UpdatePhase,
    val diagnosticSnapshot: UpdateDiagnosticSnapshot?,
    val progressPercent: Int?,
)
