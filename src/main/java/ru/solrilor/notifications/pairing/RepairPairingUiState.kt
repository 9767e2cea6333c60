/*
 * Holds one flag, repairMode, and derives button and form visibility from it plus connection,
 * pairing-progress and FCM-readiness flags that the caller passes on each call. The flag is the
 * only state kept between calls. enterRepair sets it only when the account is connected and FCM is
 * ready, and cancel and onPairSuccess clear it.
 */
package ru.solrilor.notifications.pairing

/**
 * Pure UI state rules for repair/reconnect pairing.
 */
class RepairPairingUiState {
    var repairMode: Boolean = false
        private set

    fun enterRepair(accountConnected: Boolean, fcmReady: Boolean): Boolean {
        // Refuses repair for a disconnected account or unready FCM and returns false, leaving
        // repairMode unchanged.
        if (!accountConnected || !fcmReady) return false
        repairMode = true
        return true
    }

    fun cancel() {
        repairMode = false
    }

    fun onPairSuccess() {
        repairMode = false
    }

    fun shouldShowReconnectButton(
        accountConnected: Boolean,
        pairingInProgress: Boolean,
        fcmReady: Boolean,
    ): Boolean {
        // The reconnect button and the initial connect button below differ only on
        // accountConnected, so they never show together. Both hide while repair mode is on, while
        // pairing runs, or while FCM is not ready.
        return accountConnected && !repairMode && !pairingInProgress && fcmReady
    }

    fun shouldShowInitialConnectButton(
        accountConnected: Boolean,
        pairingInProgress: Boolean,
        fcmReady: Boolean,
    ): Boolean {
        return !accountConnected && !repairMode && !pairingInProgress && fcmReady
    }

    /**
     * Form is visible (only when FCM is ready) while repairing a connected account,
     * or when not connected and the initial form was opened.
     */
    fun shouldShowPairingForm(
        accountConnected: Boolean,
        initialFormVisible: Boolean,
        fcmReady: Boolean,
    ): Boolean {
        if (!fcmReady) return false
        if (repairMode && accountConnected) return true
        if (!accountConnected && initialFormVisible) return true
        return false
    }

    fun shouldShowCancelRepair(accountConnected: Boolean, pairingInProgress: Boolean): Boolean {
        return repairMode && accountConnected && !pairingInProgress
    }

    fun shouldCollapseInitialFormToggle(accountConnected: Boolean): Boolean {
        // Collapses the initial form toggle once connected, except while repair mode is active.
        return accountConnected && !repairMode
    }
}
