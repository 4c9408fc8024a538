package com.yy.myuko.feature.danmaku.dfm

/**
 * Keeps a resized DFM view hidden until a frame drawn at the new size reaches the screen, so the
 * stretched old frame is never shown. Each real resize starts a generation; the view is shown when
 * a frame that started after the resize is drawn and latched ([onLatched]), or when the fallback of
 * that same generation fires ([onFallback]). The draw thread reports frames, the main thread the rest.
 */
internal class DfmResizeGate {
    private var generation = 0
    private var pending = false
    private var resizedAtNs = 0L
    private var frameDrawn = false

    /** A size change from ([oldW], [oldH]) to ([w], [h]); true when it is a real resize the view hides for. */
    @Synchronized
    fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int): Boolean {
        // The first layout (from no size) and a layout to the same size show no stale frame.
        if (oldW <= 0 || oldH <= 0 || w <= 0 || h <= 0) return false
        if (w == oldW && h == oldH) return false
        generation++
        pending = true
        frameDrawn = false
        resizedAtNs = System.nanoTime()
        return true
    }

    @Synchronized
    fun currentGeneration(): Int = generation

    /** Paused views draw no new frame by themselves: one more redraw is asked for, at most [MAX_PAUSED_REDRAWS] times. */
    @Synchronized
    fun shouldRetryPausedRedraw(generation: Int, paused: Boolean, attempt: Int): Boolean =
        paused && pending && !frameDrawn && generation == this.generation && attempt < MAX_PAUSED_REDRAWS

    /** The fallback of [generation] fired; true when the view is to be shown for it. */
    @Synchronized
    fun onFallback(generation: Int): Boolean {
        if (!pending || generation != this.generation) return false
        pending = false
        return true
    }

    /** A new or lost surface: nothing is pending and earlier fallbacks no longer apply. */
    @Synchronized
    fun reset() {
        generation++
        pending = false
        frameDrawn = false
    }

    /** A frame starts drawing; returns its start time (ns) for [onFrameDrawn]. */
    fun onFrameStart(): Long = System.nanoTime()

    /** A frame that started at [paintStartNs] was drawn. */
    @Synchronized
    fun onFrameDrawn(paintStartNs: Long) {
        if (pending && paintStartNs >= resizedAtNs) frameDrawn = true
    }

    /** A frame reached the screen; true when it is the first one at the new size. */
    @Synchronized
    fun onLatched(): Boolean {
        if (!pending || !frameDrawn) return false
        pending = false
        return true
    }

    private companion object {
        const val MAX_PAUSED_REDRAWS = 3
    }
}
