package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.PlaybackRequestId
import com.garlenex.player.RequestScopedPlayEvent
import java.util.concurrent.atomic.AtomicLong

/**
 * Numbers the player's play sessions and keeps the first load failure of the current one. Reads of
 * an earlier session report with its token and are dropped. It also sees the kernel's request
 * events, to tell when a new request took over.
 */
internal class GarlenexPlaybackSessionTracker(
    private val currentPlaybackRequestId: () -> PlaybackRequestId,
) {
    private val session = AtomicLong(0L)

    @Volatile
    private var failure: GarlenexLoadFailure? = null

    @Volatile
    private var lastRequestId: PlaybackRequestId = PlaybackRequestId.NONE

    /** Starts a new session and returns its token; the failure of the previous one is dropped. */
    fun beginSession(): Long {
        val token = session.incrementAndGet()
        failure = null
        return token
    }

    fun isActive(sessionId: Long): Boolean = sessionId == session.get()

    /** Keeps [loadFailure] when it belongs to the current session and none is kept yet. */
    @Synchronized
    fun recordLoadFailure(loadFailure: GarlenexLoadFailure): Boolean {
        if (!isActive(loadFailure.sessionId) || failure != null) return false
        failure = loadFailure
        return true
    }

    fun currentFailure(): GarlenexLoadFailure? = failure

    /**
     * True on the first event of a request that is the kernel's current one, i.e. when a new
     * request has taken over.
     */
    @Synchronized
    fun onRequestEvent(event: RequestScopedPlayEvent, isCurrentRequest: Boolean): Boolean {
        if (!isCurrentRequest || event.requestId != currentPlaybackRequestId()) return false
        if (event.requestId == lastRequestId) return false
        lastRequestId = event.requestId
        return true
    }
}
