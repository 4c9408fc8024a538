package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.shared.data.perf.MaoStallEdgeSwitchLoader

/** The remote switch of the MAO stall edge and its threshold, as last loaded from the client config. */
internal object MaoStallEdgeSwitch {
    val enabled: Boolean get() = MaoStallEdgeSwitchLoader.enabled

    val thresholdMs: Long get() = MaoStallEdgeSwitchLoader.edgeMs
}

/**
 * Detects a MAO playback that stalls without the kernel saying so: while the guard is active, frames
 * released to the surface that stop advancing for [MaoStallEdgeSwitch.thresholdMs] open the edge
 * ([Edge.Start]); frames moving again close it ([Edge.End]). A guard that turns inactive closes an
 * open edge too. A counter below 0 means the engine does not count frames and is never judged.
 */
internal class MaoStallEdge(private val clock: () -> Long) {
    enum class Edge { Start, End }

    /** True while a stall is published. */
    @Volatile
    var open: Boolean = false
        private set

    private var lastReleased = -1L
    private var lastAdvanceAtMs = -1L

    /** One poll at [nowMs]; answers the edge crossed by this poll, or null. */
    @Synchronized
    fun onTick(nowMs: Long, guardActive: Boolean, releasedFrames: Long?): Edge? {
        if (!guardActive || releasedFrames == null || releasedFrames < 0L) {
            lastReleased = -1L
            lastAdvanceAtMs = -1L
            return closeIfOpen()
        }
        if (releasedFrames != lastReleased || lastAdvanceAtMs < 0L) {
            lastReleased = releasedFrames
            lastAdvanceAtMs = nowMs
            return closeIfOpen()
        }
        if (!open && nowMs - lastAdvanceAtMs >= MaoStallEdgeSwitch.thresholdMs) {
            open = true
            return Edge.Start
        }
        return null
    }

    /**
     * The kernel reported buffering itself: an open edge hands the stall over to it (true) and
     * closes without an end of its own; counting restarts now.
     */
    @Synchronized
    fun handOverToKernelBuffering(): Boolean {
        if (!open) return false
        open = false
        lastAdvanceAtMs = clock()
        return true
    }

    /** The output surface changed: frame counting starts afresh from [nowMs]. */
    @Synchronized
    fun onOutputSurfaceChanged(nowMs: Long) {
        lastReleased = -1L
        lastAdvanceAtMs = nowMs
    }

    /** Forgets the counting; [Edge.End] when an edge was open. */
    @Synchronized
    fun reset(): Edge? {
        lastReleased = -1L
        lastAdvanceAtMs = -1L
        return closeIfOpen()
    }

    private fun closeIfOpen(): Edge? {
        if (!open) return null
        open = false
        return Edge.End
    }
}
