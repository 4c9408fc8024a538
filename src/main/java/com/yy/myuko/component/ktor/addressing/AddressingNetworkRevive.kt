package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.feature.addressing.model.ClientState

/**
 * Wakes addressing when the network comes back: on each offline→online change, a client that is
 * not [ClientState.Ready] resolves again. Without a client ([state] gives null) nothing is done.
 */
class AddressingNetworkRevive(
    private val state: () -> ClientState?,
    private val onForceResolve: () -> Unit?,
    private val onLog: (String) -> Unit = {},
) {
    private var lastOnline: Boolean? = null

    /** The network's online state changed to [online]; true when a resolve was asked for. */
    @Synchronized
    fun onOnline(online: Boolean): Boolean {
        val previous = lastOnline
        lastOnline = online
        // Only a change from offline counts; the first value only sets the baseline.
        if (!online || previous != false) return false
        val current = state() ?: return false
        if (current == ClientState.Ready) {
            onLog("addressing_net_revive online=1 state=$current skipped=ready")
            return false
        }
        onForceResolve()
        onLog("addressing_net_revive online=1 state=$current force_resolve=1")
        return true
    }
}
