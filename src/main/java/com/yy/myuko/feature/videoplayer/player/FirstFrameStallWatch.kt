package com.yy.myuko.feature.videoplayer.player

/**
 * Watches a request that is PLAYING without a first frame. While it may still fall back (or has no
 * cap), is in the foreground and has not fired, it arms a deadline of the timeout; a deadline
 * reached while the position moved is extended, one reached with the position still is a stall.
 */
internal class FirstFrameStallWatch(
    private val positionMs: () -> Long,
    private val clock: () -> Long,
) {
    /** When the current wait runs out; null while none is armed. */
    @Volatile
    var deadlineMs: Long? = null
        private set

    /** How often the deadline was extended because the position moved. */
    @Volatile
    var extensions = 0
        private set

    private var firstFrame = false
    private var fired = false
    private var playingSinceMs: Long? = null
    private var armedPositionMs = 0L
    private var timeoutMs = 0L
    private var stallMs: Long? = null

    fun nowMs(): Long = clock()

    @Synchronized
    fun onNewRequest() {
        firstFrame = false
        fired = false
        extensions = 0
        stallMs = null
        disarm()
    }

    @Synchronized
    fun onEngineSwitched() {
        firstFrame = false
        stallMs = null
        disarm()
    }

    @Synchronized
    fun onFirstFrame() {
        firstFrame = true
        disarm()
    }

    /** A seek starts the wait again. */
    @Synchronized
    fun onSeek() {
        if (deadlineMs == null) return
        val now = clock()
        playingSinceMs = now
        armedPositionMs = positionMs()
        deadlineMs = now + timeoutMs
    }

    @Synchronized
    fun markFired() {
        fired = true
        disarm()
    }

    @Synchronized
    fun onState(playing: Boolean, canFallBack: Boolean, timeoutMs: Long, allBackground: Boolean, uncapped: Boolean) {
        val watch = playing && !firstFrame && !fired && (canFallBack || uncapped) && !allBackground
        if (!watch) {
            disarm()
            return
        }
        if (deadlineMs != null && this.timeoutMs == timeoutMs) return
        val now = clock()
        if (playingSinceMs == null) playingSinceMs = now
        this.timeoutMs = timeoutMs
        armedPositionMs = positionMs()
        deadlineMs = (playingSinceMs ?: now) + timeoutMs
    }

    /** The deadline came: extends it when the position moved, else records the stall. */
    @Synchronized
    fun onSilentTimeout() {
        val deadline = deadlineMs ?: return
        val now = clock()
        if (now < deadline) return
        val position = positionMs()
        if (position != armedPositionMs) {
            extensions++
            armedPositionMs = position
            deadlineMs = now + timeoutMs
            return
        }
        stallMs = now - (playingSinceMs ?: now)
        disarm()
    }

    /** Runs the deadline check and takes the stall it found (its length in ms), if any. */
    @Synchronized
    fun consumeStall(): Long? {
        onSilentTimeout()
        val stall = stallMs
        stallMs = null
        if (stall != null) fired = true
        return stall
    }

    private fun disarm() {
        deadlineMs = null
        playingSinceMs = null
    }
}
