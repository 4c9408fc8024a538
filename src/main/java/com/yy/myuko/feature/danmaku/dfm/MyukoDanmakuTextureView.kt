package com.yy.myuko.feature.danmaku.dfm

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.os.Trace

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.danmaku.ui.HitRegionPacer

import master.flame.danmaku.danmaku.renderer.IRenderer
import master.flame.danmaku.ui.widget.DanmakuTextureView

open class MyukoDanmakuTextureView(context: Context) : DanmakuTextureView(context) {

    private companion object {
        private val viewLog = logger("DfmDanmakuHost")
    }

    // Notified at the end of each visible frame and whenever drawn items are replaced.
    @Volatile internal var effectFrameSink: DfmEffectDrawer? = null

    // Hit-snapshot state is kept behind one holder; the pacer decides when the hit region is republished.
    private val hitSnapshots = DfmHitSnapshotHolder()
    private val hitRegionPacer = HitRegionPacer()

    internal val hitSnapshot: DfmHitSnapshot
        get() = hitSnapshots.raw

    internal fun hitSnapshotAt(timeMillis: Long): DfmHitSnapshot = hitSnapshots.at(timeMillis, isPaused)

    internal fun clearHitSnapshot() {
        // The sink is notified only when clear reports that something was removed.
        if (hitSnapshots.clear()) hitRegionSink?.invoke()
    }

    override fun onDrawnItemsInvalidated() {
        clearHitSnapshot()
        // Replaced items invalidate the effect slots as well.
        effectFrameSink?.resetEffectSlots()
    }

    // An idle blank frame only soft-clears the hit snapshot; the effect slots are reset.
    override fun onIdleBlankFrameSkipped() {
        hitSnapshots.softClear()
        effectFrameSink?.resetEffectSlots()
    }

    /**
     * Publishes a new hit snapshot for the items drawn by the handler, or only touches the current one
     * when the drawn item set is unchanged.
     */
    override fun onHandlerFrameRendered(rs: IRenderer.RenderingState) {
        val nowMs = SystemClock.uptimeMillis()
        val current = hitSnapshots.raw
        // If the drawn item set is unchanged, reuse the snapshot and only refresh its time.
        if (current.sameAs(rs.drawnItems)) {
            hitSnapshots.touch(nowMs)
            return
        }
        hitSnapshots.publish(
            DfmHitSnapshot.of(
                rs.drawnItems,
                nowMs,
                if (current.entries.isNotEmpty()) current else hitSnapshotAt(nowMs),
            ),
            nowMs,
        )
    }

    // The stall is remembered for this context; the result is logged.
    override fun onHardwareCanvasStall(elapsedMs: Long) {
        val remembered = dfmCanvasStallMemo(context).recordStall()
        viewLog.i {
            "dm_dfm_canvas_stall ms=$elapsedMs 硬件画布自锁，本视图转软件画布 " +
                "remembered=$remembered"
        }
    }

    override fun onHardwareSurfaceRebuilt(elapsedMs: Long) {
        viewLog.i { "dm_dfm_hw_surface_rebuilt ms=$elapsedMs" }
    }

    private val resizeGate = DfmResizeGate()

    // The view is hidden while a resize is pending. While paused, a redraw is re-requested; otherwise the
    // gate decides whether the view is force-shown for this generation.
    private fun armResizeFallback(generation: Int, attempt: Int) {
        postDelayed({
            if (resizeGate.shouldRetryPausedRedraw(generation, isPaused, attempt)) {
                viewLog.d { "dm_dfm_resize_paused_redraw attempt=${attempt + 1}" }
                redrawWhenPaused()
                // The fallback is re-armed with the next attempt number, so the gate can bound the
                // paused retries.
                armResizeFallback(generation, attempt + 1)
                return@postDelayed
            }
            // The view is shown only if the gate still accepts this generation; a newer resize
            // supersedes it.
            if (resizeGate.onFallback(generation)) showAfterResize("fallback")
        }, 300L)
    }

    private fun showAfterResize(reason: String) {
        alpha = 1f
        viewLog.d { "dm_dfm_resize_show reason=$reason wh=${width}x$height" }
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        if (!resizeGate.onSizeChanged(w, h, oldW, oldH)) return
        // The view stays hidden until the gate reports a latched frame or the fallback shows it
        // for this generation.
        alpha = 0f
        if (isPaused) redrawWhenPaused()
        // Each attempt waits 300 ms, and the generation ties the fallback to this resize only.
        armResizeFallback(resizeGate.currentGeneration(), attempt = 0)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // The gate and alpha are reset before super, so a new surface never starts hidden from an
        // earlier resize.
        resizeGate.reset()
        alpha = 1f
        super.onSurfaceTextureAvailable(surface, width, height)
        viewLog.i { "dm_dfm_surface available ${width}x$height" }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val destroyed = super.onSurfaceTextureDestroyed(surface)
        resizeGate.reset()
        alpha = 1f
        viewLog.i { "dm_dfm_surface destroyed" }
        return destroyed
    }

    /**
     * Reads always return null, and assigned values are discarded.
     */
    internal var cacheStats: DfmCacheStats?
        get() = null
        set(value) {}

    override fun release() {
        // A release racing the draw thread's death may throw; only that case is swallowed.
        try {
            super.release()
        } catch (e: RuntimeException) {
            // Any other runtime failure during release still propagates. Only a failure after the
            // draw thread's handler set drawThreadDied is dropped.
            if (!drawThreadDied) throw e
        }
    }

    override fun setForceHardwareCanvasFailure(force: Boolean) {
        // Recorded before super so the canvas-mode log can report whether software mode was
        // forced.
        forceSw = force
        super.setForceHardwareCanvasFailure(force)
    }

    @Volatile
    private var forceSw = false

    // --- crash/stall guards --------------------------------------------------------------------

    @Volatile
    internal var failureSink: DfmFailureSink? = null

    // Once a draw failure has been reported, no further frames are drawn.
    @Volatile
    private var stoppedByFailure = false

    // --- render boundary facts ------------------------------------------------------------------

    @Volatile
    private var canvasModeLogged = false

    @Volatile
    var latchedFrames: Long = 0L
        private set

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        super.onSurfaceTextureUpdated(surface)
        // Surface updates and main-thread presents both add to this count.
        latchedFrames++
        if (resizeGate.onLatched()) showAfterResize("latched")
    }

    @Volatile var frameHook: DfmFrameHook? = null

    internal open fun drawFrame(): Long = super.drawDanmakus()

    final override fun drawDanmakus(): Long {
        // A recorded failure means no further frame is drawn.
        if (stoppedByFailure) return 0

        // The resize paint start is taken before drawing, but it is passed to the gate only for
        // frames that were actually drawn.
        val resizePaintStartNs = resizeGate.onFrameStart()

        val t0 = SystemClock.uptimeMillis()
        Trace.beginSection("DFM#drawDanmakus")
        val rendered = try {
            drawFrame()
        } catch (t: Throwable) {
            // Without a failure sink the error is rethrown; otherwise it is reported once.
            val sink = failureSink ?: throw t
            sink.onDfmFailure("draw", t)
            stoppedByFailure = true
            return 0
        } finally {
            // Closing the section in finally keeps Trace begin/end balanced on this thread, even
            // when the catch returns early.
            Trace.endSection()
        }
        val t1 = SystemClock.uptimeMillis()
        // Logged once, and only after the view is ready, so the hardware/software choice reflects
        // the real surface.
        if (!canvasModeLogged && isViewReady) {
            canvasModeLogged = true
            val mode = if (isHardwareCanvasFailed) "software" else "hardware"
            viewLog.i { "dm_dfm_canvas mode=$mode forced_sw=$forceSw" }
        }
        frameHook?.onFrameDrawn(t1 - t0, t1)
        // A negative handler draw time marks a frame that was not drawn; the remaining hooks are skipped then.
        val handlerDrawMicros = lastHandlerDrawNs
        // lastHandlerDrawNs is in nanoseconds despite this name; dividing by 1000 gives
        // microseconds, so 2_500_000 ns becomes 2_500 µs.
        val rendererMicros = handlerDrawMicros / 1000L
        if (handlerDrawMicros >= 0) resizeGate.onFrameDrawn(resizePaintStartNs)
        if (handlerDrawMicros >= 0) {
            if (hitRegionPacer.onFrame(hitSnapshots.hasAt(t1), t1)) hitRegionSink?.invoke()
        }
        if (handlerDrawMicros >= 0) effectFrameSink?.onFrameEnd(rendererMicros, t1)
        return rendered
    }

    @Volatile internal var hitRegionSink: (() -> Unit)? = null

    /**
     * Installs a failure handler on every non-main draw thread. It marks the draw thread as dead and
     * reports through the current failure sink, keeping the previous handler.
     */
    override fun getLooper(drawerIndex: Int): Looper {
        val looper = super.getLooper(drawerIndex)
        val thread = looper.thread
        // The main looper is skipped so that the main thread's handler is never replaced. Each
        // draw thread gets a wrapping handler that chains to its prior one.
        if (looper != Looper.getMainLooper()) {
            val previous = thread.uncaughtExceptionHandler
            thread.uncaughtExceptionHandler = dfmThreadFailureHandler(
                "thread",
                previous,
                { drawThreadDied = true },
                { failureSink },
            )
        }
        return looper
    }

    // Set when the draw thread failed with an uncaught exception.
    @Volatile private var drawThreadDied = false

    /**
     * Restores visibility if a resize left the view transparent.
     */
    internal fun healAlpha() {
        if (alpha < 1f) {
            alpha = 1f
            viewLog.i { "dm_dfm_alpha_heal" }
        }
    }

    override fun onBackpressureForcedRelease(message: String) {
        viewLog.i { message }
    }

    override fun onBackpressureDisabled(message: String) {
        viewLog.i { message }
    }

    override fun onMainThreadFramePresented() {
        latchedFrames++
    }

    override fun onHardwareCanvasSlowFrame(elapsedMs: Long, reason: String) {
        viewLog.i { "dm_dfm_canvas_slow ms=$elapsedMs reason=$reason" }
    }

    /**
     * Each flag is written as 1 or 0.
     */
    internal fun stallDump(): String =
        "surface=${if (isViewReady) 1 else 0} shown=${if (isShown) 1 else 0} win=" +
            "${if (isAttachedToWindow) 1 else 0} wh=${width}x$height paused=" +
            "${if (isPaused) 1 else 0}"
}
