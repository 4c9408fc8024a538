package com.yy.myuko.feature.videoplayer.player

/**
 * Hands the kernel over to one play session at a time: a session's start runs only while
 * [isActive] still holds for its id, so a start prepared for a superseded session never reaches
 * the kernel. An error closes the taken session until a restart; [close] shuts the gate for good.
 */
internal class GarlenexPlayTakeoverGate(private val isActive: (Long) -> Boolean) {
    @Volatile
    private var closed = false

    @Volatile
    private var ownerSessionId: Long? = null

    @Volatile
    private var failed = false

    /** Runs [start] when [sessionId] is still the active session; returns whether it ran. */
    @Synchronized
    fun awaitTakeover(sessionId: Long, start: () -> Unit): Boolean {
        if (closed || !isActive(sessionId) || (failed && ownerSessionId == sessionId)) return false
        ownerSessionId = sessionId
        failed = false
        start()
        return true
    }

    /** Restarts the session that owns the kernel; exceptions of [start] reach the caller. */
    @Synchronized
    fun restart(sessionId: Long, start: () -> Unit) {
        check(!closed) { "takeover gate closed" }
        check(isActive(sessionId)) { "session $sessionId is no longer active" }
        ownerSessionId = sessionId
        failed = false
        start()
    }

    fun onError() {
        failed = true
    }

    @Synchronized
    fun close() {
        closed = true
        ownerSessionId = null
    }
}
