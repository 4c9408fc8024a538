/*
 * Keeps at most one open switch record in pending, and every method that changes state is
 * synchronized, so emit runs under the tracker's lock. The state and error callbacks update
 * context fields that are copied into each new record. A new switch or request first closes any
 * open record as unfinished Error, so records never overlap. closePending is the only place that
 * clears pending and deadlineMs.
 */
package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.data.EngineFallbackRecord
import com.yy.myuko.feature.videoplayer.data.EngineFallbackResult

/**
 * Builds the report of each engine fallback of a play. A switch opens a record; a first frame
 * within [REPORT_WINDOW_MS] closes it as recovered, an error, a stop or the window running out
 * ([deadlineMs], [flush]) closes it as failed. Every closed record goes to [emit]. Stalls without a
 * fallback and expired pins are reported as records of their own.
 */
internal class EngineFallbackReportTracker(
    private val clock: () -> Long,
    private val emit: (EngineFallbackRecord) -> Unit,
) {
    /**
     * Not reset by onRequestStarted, so ids keep growing across requests and scenes.
     */
    private var nextId = 1L
    private var requestStartMs: Long? = null
    /**
     * Counts switches since the request start, so the first switch gets 1. Stall and pin-expired
     * records carry the current value without raising it.
     */
    private var switchIndex = 0
    private var lastState: String? = null
    private var lastErrorCode: Int? = null
    private var lastErrorMessage: String? = null
    private var pending: EngineFallbackRecord? = null
    /**
     * The clock time of the open switch, used as the base for firstFrameAfterMs.
     */
    private var pendingAtMs = 0L
    /**
     * Ids marked on screen. They are checked again at close, so a mark made for an id always shows
     * on its emitted record.
     */
    private val openOnScreen = HashSet<Long>()

    /** When the open record runs out of its window; null without one. */
    var deadlineMs: Long? = null
        private set

    fun nowMs(): Long = clock()

    @Synchronized
    fun onRequestStarted() {
        // A switch still open from the previous request is emitted as unfinished Error before the
        // context is wiped.
        closePending(EngineFallbackResult.Error, finished = false)
        requestStartMs = clock()
        switchIndex = 0
        lastState = null
        lastErrorCode = null
        lastErrorMessage = null
        openOnScreen.clear()
    }

    @Synchronized
    fun onState(state: String) {
        lastState = state
    }

    @Synchronized
    fun onEngineError(code: Int, message: String) {
        lastErrorCode = code
        lastErrorMessage = message
    }

    @Synchronized
    fun onEngineSwitched(
        from: String,
        to: String,
        reason: String,
        positionMs: Long,
        pinned: Boolean,
        onScreen: Boolean,
        pinnedForMs: Long?,
        afterPinExpiry: Boolean,
    ) {
        // A second switch within the window ends the first as unfinished Error.
        closePending(EngineFallbackResult.Error, finished = false)
        val now = clock()
        switchIndex++
        pending = EngineFallbackRecord(
            id = nextId++,
            finished = false,
            onScreen = onScreen,
            scene = SCENE_SWITCH,
            fromEngine = from,
            toEngine = to,
            reason = reason,
            switchIndex = switchIndex,
            triggerAfterStartMs = requestStartMs?.let { now - it },
            positionMs = positionMs,
            stateBefore = lastState,
            lastErrorCode = lastErrorCode,
            lastErrorMessage = lastErrorMessage,
            pinned = pinned,
            result = EngineFallbackResult.Error,
            pinnedForMs = pinnedForMs,
            afterPinExpiry = afterPinExpiry,
        )
        pendingAtMs = now
        // For example, a switch at clock 40000 gets deadline 55000. A first frame before then
        // closes it as Recovered; flush at or after 55000 closes it as unfinished Error.
        deadlineMs = now + REPORT_WINDOW_MS
    }

    @Synchronized
    fun onFirstFrame() {
        val record = pending ?: return
        // Measured from the switch, not the request start. Without an open record, the first frame
        // is ignored.
        pending = record.copy(firstFrameAfterMs = clock() - pendingAtMs)
        closePending(EngineFallbackResult.Recovered, finished = true)
    }

    @Synchronized
    fun onPinVote(votes: Int, pinnedNow: Boolean) {
        // Only annotates the open record and leaves it open. With none, the vote is dropped.
        pending = pending?.copy(pinVotes = votes, pinnedNow = pinnedNow)
    }

    @Synchronized
    fun onError() {
        // Of the closes that report Error, this is the only one marked finished.
        closePending(EngineFallbackResult.Error, finished = true)
    }

    @Synchronized
    fun onStopped() {
        closePending(EngineFallbackResult.Error, finished = false)
    }

    @Synchronized
    fun onStallWithoutFallback(engine: String?, positionMs: Long, pinned: Boolean, onScreen: Boolean) {
        val now = clock()
        emit(
            EngineFallbackRecord(
                id = nextId++,
                finished = true,
                onScreen = onScreen,
                scene = SCENE_STALL,
                fromEngine = engine,
                toEngine = null,
                reason = null,
                switchIndex = switchIndex,
                triggerAfterStartMs = requestStartMs?.let { now - it },
                positionMs = positionMs,
                stateBefore = lastState,
                lastErrorCode = lastErrorCode,
                lastErrorMessage = lastErrorMessage,
                pinned = pinned,
                result = EngineFallbackResult.Error,
                stall = true,
            ),
        )
    }

    @Synchronized
    fun onPinExpired(engine: String, reason: String, sourceHost: String?, pinnedForMs: Long) {
        // Emitted at once without touching the open record, with no request timing and position 0.
        emit(
            EngineFallbackRecord(
                id = nextId++,
                finished = true,
                onScreen = false,
                scene = SCENE_PIN_EXPIRED,
                fromEngine = engine,
                toEngine = null,
                reason = reason,
                switchIndex = switchIndex,
                triggerAfterStartMs = null,
                positionMs = 0L,
                stateBefore = lastState,
                lastErrorCode = null,
                lastErrorMessage = null,
                pinned = true,
                result = EngineFallbackResult.Recovered,
                pinnedForMs = pinnedForMs,
                afterPinExpiry = true,
                pinSourceHost = sourceHost,
            ),
        )
    }

    /** A record handed over late, once a surface mounted, counts as on screen from now on. */
    @Synchronized
    fun markOpenOnScreen(id: Long) {
        openOnScreen.add(id)
        if (pending?.id == id) pending = pending?.copy(onScreen = true)
    }

    /** Closes the open record as failed once its window has run out. */
    @Synchronized
    fun flush(epochMs: Long) {
        val deadline = deadlineMs ?: return
        // Without a deadline, or before it on the tracker's clock, nothing happens, so flush can
        // run on every tick.
        if (clock() < deadline) return
        closePending(EngineFallbackResult.Error, finished = false)
    }

    private fun closePending(result: EngineFallbackResult, finished: Boolean) {
        // With nothing open, deadlineMs is still cleared, so it is null whenever no record is
        // pending.
        val record = pending ?: run {
            deadlineMs = null
            return
        }
        pending = null
        deadlineMs = null
        val onScreen = record.onScreen || record.id in openOnScreen
        // The caller decides the result and the finished flag, replacing the Error placeholder the
        // record was created with.
        emit(record.copy(result = result, finished = finished, onScreen = onScreen))
    }

    companion object {
        const val REPORT_WINDOW_MS = 15_000L
        const val SCENE_SWITCH = "engine_switch"
        const val SCENE_STALL = "stall_no_fallback"
        const val SCENE_PIN_EXPIRED = "pin_expired"
    }
}
