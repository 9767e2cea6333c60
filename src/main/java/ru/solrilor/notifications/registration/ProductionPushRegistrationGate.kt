package ru.solrilor.notifications.registration

/**
 * Release gate for automatic device-token registration from shell-auth pages.
 */
object ProductionPushRegistrationGate {
    /**
     * Feeds both the registrar and the coordinator. If false, submitFromShell returns immediately.
     */
    const val ENABLED: Boolean = true
}
