/*
 * Keeps a set of live sessions under a lock, plus a one-way switch that turns away new
 * registrations once the client starts shutting down.
 */
package com.yy.myuko.feature.ad.adapter.advertising

/** 会话注册表状态。 */
private data class AdvertisingSessionRegistryState(
    val accepting: Boolean = true,
    val sessions: Set<AdvertisingAdapterSession> = emptySet(),
)

/**
 * The client's live sessions. [register] is refused once [stopAcceptingAndSnapshot] ran, which
 * hands back the sessions still registered.
 */
internal class AdvertisingSessionRegistry {
    /**
     * The whole state is replaced under the instance lock, so each call sees the flag and the set
     * as one consistent pair.
     */
    private var state = AdvertisingSessionRegistryState()

    @Synchronized
    fun register(session: AdvertisingAdapterSession): Boolean {
        // After shutdown the caller gets false and must tear the session down itself.
        if (!state.accepting) return false
        state = state.copy(sessions = state.sessions + session)
        return true
    }

    @Synchronized
    fun unregister(session: AdvertisingAdapterSession) {
        state = state.copy(sessions = state.sessions - session)
    }

    @Synchronized
    fun stopAcceptingAndSnapshot(): List<AdvertisingAdapterSession> {
        state = state.copy(accepting = false)
        return state.sessions.toList()
    }
}
