/*
 * Shows a player's video directly on a SurfaceView's own surface instead of through GL, and checks
 * that frames actually appear there, reverting to GL when they do not. The entry points are
 * onAttached, onFaceAttached and onDetached, plus the SurfaceHolder callbacks. bind hands the
 * surface to the sink. surfaceCreated records counter baselines and arms a watchdog, and
 * checkFrame combines a view probe with released/presented counter deltas to verify the path or
 * fall back. A separate 500 ms tick follows a claimed render-mode switch until it reports one
 * result. Three static weak maps keyed by sink.key share ownership, last-push and fallen-back
 * state across every binding, and all timed checks run on a main-looper handler.
 */
package com.yy.myuko.feature.videoplayer.ui

import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.yy.myuko.feature.videoplayer.diag.SurfaceDiag
import com.yy.myuko.feature.videoplayer.player.DirectFaceAttachSignal
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer
import com.yy.myuko.feature.videoplayer.player.RenderModeStore
import com.garlenex.player.GarlenexSurfaceView
import java.util.WeakHashMap

/**
 * Most collaborators come in as lambdas with inert defaults; the companion's create wires them to
 * the player and the render-mode store.
 */
class DirectOutBinding internal constructor(

    private val faceView: SurfaceView,

    private val sink: DirectOutSink,

    private val disabled: Boolean,

    private val diag: (String, Int) -> Unit,

    private val watchdogMs: Long = 1_000L,

    private val isPlaying: () -> Boolean = { true },

    private val probe: DirectOutProbe = PixelCopyDirectOutProbe,

    private val onFallback: (String) -> Unit = {},

    private val onHealthy: () -> Unit = {},

    private val onUnverified: (String) -> Unit = {},

    private val frameCounter: DirectOutFrameCounter? = null,

    private val minReleasedForNoPresent: Long = 12L,

    private val injectDestroyAfterAttach: Boolean = false,

    private val claimSwitch: () -> Boolean = { false },

    private val onSwitchResult: (Boolean, String?) -> Unit = { _, _ -> },

    private val onSwitchUnlock: () -> Unit = {},

    private val isPausedByUser: () -> Boolean = { false },

    private val switchTimeoutMs: Long = 3_000L,

    private val switchHardTimeoutMs: Long = 8_000L,

    private val onViewAttached: () -> Unit = {},

    private val onViewDetached: () -> Unit = {},

    private val onGlReady: () -> Unit = {},

    private val isReleasing: () -> Boolean = { false },

    private val diagExtra: (String, Int, String) -> Unit = { _, _, _ -> },

    private val deferredPresentCheckMs: Long = 300L,
) : SurfaceHolder.Callback {

    // True from a successful bind until unbind or fallBack. isOwner also requires that the owners
    // map still points at this binding.
    private var bound = false

    // Set in onAttached and cleared in onDetached; bind returns early while it is false.
    private var attached = false

    // Set only by a HAS_FRAME probe result and reset on every surfaceCreated, so each new surface
    // must be verified again.
    private var verified = false

    // Presented-frame count at the start of the current switch round; checkSwitch treats strictly
    // larger later counts as success.
    private var presentedAtSwitchSurface: Long? = null

    // Previous counter sample for checkPresentCounts. It is cleared while not playing, so paused
    // time never yields a delta.
    private var countBase: FrameCounts? = null

    // Set once five probes in a row were inconclusive; together with verified it ends probing for
    // this surface.
    private var probeGaveUp = false

    // Counts inconclusive probes since the last surfaceCreated: both UNKNOWN results and NO_FRAME
    // results with nothing released yet.
    private var unknownProbes = 0

    // Released-frame count when the surface was set; this is the baseline for
    // kernelReleasedSinceArm and the deferred check.
    private var releasedAtArm: Long? = null

    // After deferFace, onAttached stops short of bind until onFaceAttached arrives.
    private var faceDeferred = false

    private var switchPending = false

    // Switch budgets in ms, advanced by 500 per tick: waited time counts against the hard limit,
    // played time against switchTimeoutMs.
    private var switchWaitedMs = 0L

    private var switchPlayedMs = 0L

    private var switchUnlocked = false

    // While true, the switch budgets stop advancing, so time without a surface is not charged to
    // the round.
    private var switchSurfaceGone = false

    // Time the switch tick has spent unbound; only switchHardTimeoutMs limits it.
    private var switchDetachedMs = 0L

    private var waitPlayingLogged = false

    private var lastGeometry: Any? = null

    private var injectedDestroy = false

    private var injectReattachPending = false

    // Presented count when the surface was set, kept only when it is non-negative; null disables
    // surfacePresentCounts and the deferred check.
    private var presentedAtSurfaceSet: Long? = null

    // Set by onFaceAttached and consumed by the next surfaceCreated, which then schedules
    // checkDeferredPresent.
    private var deferredCheckArmed = false

    // Every delayed check is posted here, so removeCallbacks on the same Runnable cancels it.
    private val handler = Handler(Looper.getMainLooper())

    private val deferredPresentCheck = Runnable { checkDeferredPresent() }

    private val watchdog = Runnable { checkFrame() }

    // Second half of the injected fault: shows the view again, but only if this binding still owns
    // the sink.
    private val injectReattach = Runnable {
        injectReattachPending = false
        if (isOwner()) {
            faceView.visibility = View.VISIBLE
        }
    }

    private val switchTick = Runnable { checkSwitch() }

    init {
        // Registered at construction, so surface callbacks can arrive before bind; each handler
        // checks isOwner first.
        faceView.holder.addCallback(this)
    }

    // Removing before posting keeps at most one watchdog pending, however often it is re-armed.
    private fun armWatchdog() {
        handler.removeCallbacks(watchdog)
        handler.postDelayed(watchdog, watchdogMs)
    }

    // No-op when already bound or not attached. The switch is claimed before the disabled and
    // fallen checks, so a claimed round is still closed through finishSwitch with the matching
    // reason, which releases the store lock.
    private fun bind() {
        if (bound || !attached) return
        switchSurfaceGone = false
        switchDetachedMs = 0L
        if (!switchPending && claimSwitch()) startSwitch()
        if (disabled) {
            diag("direct_disabled", System.identityHashCode(faceView))
            finishSwitch(false, "disabled")
            return
        }
        // A sink that has fallen back stays on GL for any later binding with the same key.
        if (sink.key in fallenBack) {
            diag("direct_skip_fallen", System.identityHashCode(faceView))
            finishSwitch(false, "fallen")
            return
        }
        bound = true
        // Taking the owners slot displaces any earlier binding for this key, whose isOwner then
        // turns false.
        owners[sink.key] = this
        sink.setDirectOutListener { onEligibleChanged(it) }
        val surface = faceView.holder.surface
        // The surface is pushed here only when it is already usable; otherwise surfaceCreated does
        // it.
        if (faceView.visibility == View.VISIBLE && surface != null && surface.isValid) {
            pushedBy[sink.key] = this
            sink.setDirectVideoSurface(surface)
        }
        // else: surfaceCreated pushes the surface later.
    }

    // Owner-only. Hiding the SurfaceView destroys its surface, so an ineligible sink goes through
    // surfaceDestroyed and reverts to GL, and showing it again brings a fresh surfaceCreated.
    private fun onEligibleChanged(eligible: Boolean) {
        if (!isOwner()) return
        val visibility = if (eligible) View.VISIBLE else View.INVISIBLE
        if (faceView.visibility == visibility) return
        diag(if (eligible) "direct_on" else "direct_off", System.identityHashCode(faceView))
        // Stops the watchdog so a hidden view is not probed and taken for a failed one.
        if (!eligible) handler.removeCallbacks(watchdog)
        faceView.visibility = visibility
    }

    fun deferFace() { faceDeferred = true }

    val isDisabled: Boolean get() = disabled

    // The view-attached hook runs before the attached flag and bind, even when the face is
    // deferred.
    fun onAttached() {
        onViewAttached()
        attached = true
        if (faceDeferred) return
        bind()
    }

    // unbind runs before the detached hook, so any GL revert happens while the hook from
    // onViewAttached is still installed.
    fun onDetached() {
        attached = false
        unbind()
        onViewDetached()
    }

    // Acts only after deferFace. It arms the present-only check for the surface that this bind
    // leads to.
    fun onFaceAttached() {
        if (!faceDeferred) return
        faceDeferred = false
        deferredCheckArmed = true
        bind()
    }

    // Equal geometry is ignored, so layout is requested only when the value really changes.
    fun onGeometryChanged(geometry: Any) {
        if (geometry == lastGeometry) return
        lastGeometry = geometry
        faceView.requestLayout()
    }

    fun onGlRenderingReady() { onGlReady() }

    // Starts a new switch round without rebinding and settles it at once where the outcome is
    // already known.
    fun reclaimSwitch() {
        if (switchPending || !claimSwitch()) return
        startSwitch()
        if (disabled) {
            finishSwitch(false, "disabled")
        } else if (sink.key in fallenBack) {
            finishSwitch(false, "fallen")
        } else if (isOwner() && verified) {
            // Already verified: the switch succeeds right away.
            finishSwitch(true, null)
        } else if (isOwner() && faceView.visibility == View.VISIBLE) {
            // Baseline for presented growth on the current surface; null when no counter.
            presentedAtSwitchSurface = readCounts()?.presented
        }
        // Otherwise the switch stays pending until checkSwitch decides.
    }

    // Owner-only. Each new surface resets verification, probe retries and counter baselines, then
    // starts the watchdog.
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!isOwner()) return
        pushedBy[sink.key] = this
        sink.setDirectVideoSurface(holder.surface)
        diag("direct_surface_set", System.identityHashCode(holder.surface))
        verified = false
        waitPlayingLogged = false
        unknownProbes = 0
        probeGaveUp = false
        countBase = readCounts()
        releasedAtArm = countBase?.released
        // A negative presented count means the counter cannot report presents, so the
        // present-based checks stay off for this surface.
        presentedAtSurfaceSet = countBase?.presented?.takeIf { it >= 0L }
        // A pending switch is measured from this surface's presented count.
        if (switchPending) presentedAtSwitchSurface = countBase?.presented
        switchSurfaceGone = false
        armWatchdog()
        // Armed once by onFaceAttached: judge the new surface by presented growth alone.
        if (deferredCheckArmed) {
            deferredCheckArmed = false
            handler.removeCallbacks(deferredPresentCheck)
            handler.postDelayed(deferredPresentCheck, deferredPresentCheckMs)
        }
        // Fault injection: once, hide the view right after attach and show it again later.
        if (injectDestroyAfterAttach && !injectedDestroy) {
            injectedDestroy = true
            diag("direct_inject_destroy", System.identityHashCode(faceView))
            handler.post {
                if (isOwner()) {
                    injectReattachPending = true
                    faceView.visibility = View.INVISIBLE
                    handler.postDelayed(injectReattach, 500)
                }
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    // Pending checks are cancelled first, whoever owns the sink.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        handler.removeCallbacks(watchdog)
        handler.removeCallbacks(deferredPresentCheck)
        presentedAtSurfaceSet = null
        // A binding that lost ownership may still hold the sink's surface slot; it is cleared only
        // if this binding's push is still current.
        if (!isOwner()) {
            revertIfStillPushed("destroyed")
            return
        }
        // This pauses the switch budgets until surfaceCreated or bind clears it.
        switchSurfaceGone = true
        if (isReleasing()) {
            diag("direct_surface_clear_skip_released", System.identityHashCode(holder.surface))
            return
        }
        revertToGl("destroyed")
        diag("direct_surface_clear", System.identityHashCode(holder.surface))
        // Complete an injected hide by showing the view again right away.
        if (injectReattachPending) {
            handler.removeCallbacks(injectReattach)
            handler.post(injectReattach)
        }
    }

    // Returns the presented count at surface set together with the current count, or null when not
    // owner, without a baseline, or without a non-negative counter value. Example: baseline 120,
    // counter 150 gives SurfacePresentCounts(120, 150).
    fun surfacePresentCounts(): SurfacePresentCounts? {
        if (!isOwner()) return null
        val atSurfaceSet = presentedAtSurfaceSet ?: return null
        val presentedNow = frameCounter?.presented()?.takeIf { it >= 0L } ?: return null
        return SurfacePresentCounts(atSurfaceSet, presentedNow)
    }

    private fun isOwner() = bound && owners[sink.key] == this

    private fun probeDone() = verified || probeGaveUp

    // Clears every pending check for this binding and always hides the view. Only the owner
    // removes the listener and reverts, so unbinding a displaced binding leaves the new owner's
    // surface in place.
    private fun unbind() {
        if (!bound) return
        bound = false
        switchSurfaceGone = true
        presentedAtSurfaceSet = null
        handler.removeCallbacks(watchdog)
        handler.removeCallbacks(deferredPresentCheck)
        deferredCheckArmed = false
        handler.removeCallbacks(injectReattach)
        injectReattachPending = false
        if (owners[sink.key] === this) {
            owners.remove(sink.key)
            sink.setDirectOutListener(null)
            if (isReleasing()) {
                // Player is being released: skip the GL revert.
                diag("direct_unbind_skip_gl_revert", System.identityHashCode(faceView))
            } else {
                revertToGl("unbind")
            }
        } else {
            // Another binding owns the sink; only undo our own push if it is still in place.
            revertIfStillPushed("unbind")
        }
        faceView.visibility = View.INVISIBLE
    }

    // The identity check leaves a surface pushed by another binding for the same key untouched.
    private fun revertIfStillPushed(reason: String) {
        if (pushedBy[sink.key] !== this) return
        if (isReleasing()) {
            // Player is being released: just forget the push.
            pushedBy.remove(sink.key)
            return
        }
        diag("direct_stale_revert", System.identityHashCode(faceView))
        revertToGl("stale_$reason")
    }

    // Watchdog step. It waits while not playing, runs the counter no-present check, and probes the
    // view until the path is verified or probing gives up. After that it keeps re-arming only as a
    // counter liveness poll.
    private fun checkFrame() {
        if (isReleasing() || !isOwner() || faceView.visibility != View.VISIBLE) return
        if (!isPlaying()) {
            // Not playing yet: hold the verdict and keep polling.
            countBase = null
            if (!probeDone() && !waitPlayingLogged) {
                waitPlayingLogged = true
                diag("direct_probe_wait_playing", System.identityHashCode(faceView))
            }
            // Once probing is over and there is no counter, nothing is left to poll.
            if (probeDone() && frameCounter == null) return
            armWatchdog()
            return
        }
        // Released frames without any presented ones mean nothing is shown.
        if (checkPresentCounts()) return
        if (probeDone()) {
            // Keep the counter-based liveness poll running when a counter exists.
            if (frameCounter != null) armWatchdog()
            return
        }
        // With a width or height of 1 pixel or less there is nothing to probe, so this falls back
        // at once.
        if (faceView.width <= 1 || faceView.height <= 1) { fallBack("bad_size"); return }
        // The probe answers asynchronously, so ownership, visibility and probe state are checked
        // again when the result arrives.
        probe.probe(faceView) { result ->
            // Results that arrive after the state moved on are only logged.
            if (isReleasing()) return@probe
            if (!isOwner() || probeDone() || faceView.visibility != View.VISIBLE) {
                diag("direct_probe_dropped_${result.name.lowercase()}", System.identityHashCode(faceView))
                return@probe
            }
            if (result != DirectOutProbeResult.HAS_FRAME) diag("direct_probe_${result.name.lowercase()}", System.identityHashCode(faceView))
            when (result) {
                DirectOutProbeResult.HAS_FRAME -> {
                    verified = true
                    diag("direct_verified", System.identityHashCode(faceView))
                    onHealthy()
                    finishSwitch(true, null)
                    if (frameCounter != null) armWatchdog() // arm counter liveness-poll
                }
                DirectOutProbeResult.NO_FRAME -> {
                    // Fall back only once the kernel has released frames since the surface was set.
                    if (kernelReleasedSinceArm()) fallBack("no_frame") else retryProbe()
                }
                DirectOutProbeResult.UNKNOWN -> retryProbe()
            }
        }
    }

    // One reading of the frame counter: frames released by the kernel and frames presented on
    // screen.
    data class FrameCounts(
        val released: Long,
        val presented: Long,
    )

    /**
     * Deferred verdict armed in [surfaceCreated]: falls back when frames were
     * released since the surface was set but none were presented.
     */
    private fun checkDeferredPresent() {
        if (isReleasing() || !isOwner() || faceView.visibility != View.VISIBLE) return
        if (verified || !isPlaying()) return
        val now = readCounts() ?: return
        val armedReleased = releasedAtArm ?: return
        val armedPresented = presentedAtSurfaceSet ?: return
        /**
         * Example: baseline released 100 and presented 40; a reading of 104 and 40 falls back, 103
         * and 40 does not, and 104 and 41 does not.
         */
        if (now.released - armedReleased >= 4 &&
            now.presented >= armedPresented &&
            now.presented == armedPresented
        ) {
            fallBack("deferred_no_present")
        }
    }

    // With no counter this returns true, so NO_FRAME falls back straight away. Example: baseline
    // 50 gives false at 50 and true at 51, and a reading of 3 (a reset below the baseline) counts
    // as released because it is above 0.
    private fun kernelReleasedSinceArm(): Boolean = frameCounter?.let { counter ->
        val released = counter.released()
        val armed = releasedAtArm
        when {
            armed == null || released < armed -> released > 0L // no baseline or counter reset
            else -> released > armed
        }
    } ?: true

    // Calls one to four re-arm the watchdog. The fifth gives up, reports the path as unverified
    // and leaves any counter poll running.
    private fun retryProbe() {
        unknownProbes++
        if (unknownProbes < 5) {
            armWatchdog()
        } else {
            probeGaveUp = true
            diag("direct_probe_giveup", System.identityHashCode(faceView))
            onUnverified("unverified")
            // Keep the counter liveness-poll alive when a counter exists.
            if (frameCounter != null) armWatchdog()
        }
    }

    // Null when no counter was supplied, which turns off every counter-based check.
    private fun readCounts(): FrameCounts? {
        val counter = frameCounter ?: return null
        return FrameCounts(counter.released(), counter.presented())
    }

    /**
     * Falls back when at least [minReleasedForNoPresent] frames were released
     * since the last sample while none were presented.
     */
    private fun checkPresentCounts(): Boolean {
        // Compares with the previous sample and replaces it. Example with minReleasedForNoPresent
        // 12: base (100, 40) and now (112, 40) falls back; (111, 40), (112, 41) or any negative
        // delta do not.
        val now = readCounts() ?: return false
        val base = countBase
        countBase = now
        if (base == null) return false
        val deltaReleased = now.released - base.released
        val deltaPresented = now.presented - base.presented
        if (deltaReleased < 0 || deltaPresented < 0 || deltaReleased < minReleasedForNoPresent || deltaPresented != 0L) return false
        fallBack("no_present")
        return true
    }

    // Opens a round with zeroed budgets and schedules the first 500 ms tick.
    private fun startSwitch() {
        switchPending = true
        switchWaitedMs = 0L
        switchPlayedMs = 0L
        switchSurfaceGone = false
        switchDetachedMs = 0L
        switchUnlocked = false
        // The baseline is taken afresh for every round.
        presentedAtSwitchSurface = null
        diag("direct_switch_claim", System.identityHashCode(faceView))
        handler.postDelayed(switchTick, 500)
    }

    // Runs every 500 ms. With the defaults, the round lasts until six played ticks (3000 ms) or
    // sixteen waited ticks (8000 ms), then decides on presented growth since the round's baseline.
    private fun checkSwitch() {
        if (!switchPending) return
        if (isReleasing()) {
            dropSwitch()
            return
        }
        if (!bound) {
            // Detached time counts only against the hard budget.
            switchDetachedMs += 500
            if (switchDetachedMs >= switchHardTimeoutMs) {
                dropSwitch()
                return
            }
            handler.postDelayed(switchTick, 500)
            return
        }
        // Release the switch lock once when the user pauses; the round keeps running.
        if (isPausedByUser() && !switchUnlocked) {
            switchUnlocked = true
            diag("direct_switch_unlock_paused", System.identityHashCode(faceView))
            onSwitchUnlock()
        }
        // Budgets advance only while not paused and the surface is there.
        if (!isPausedByUser() && !switchSurfaceGone) {
            switchWaitedMs += 500
            if (isPlaying()) switchPlayedMs += 500
        }
        // Both budgets under their limits: keep ticking.
        if (switchPlayedMs < switchTimeoutMs && switchWaitedMs < switchHardTimeoutMs) {
            handler.postDelayed(switchTick, 500)
            return
        }
        // Presented growth since the round's baseline counts as success.
        val presentedNow = frameCounter?.presented()
        val armed = presentedAtSwitchSurface
        // Presented growth counts as success even without a probe verdict, which is reported
        // separately as "counted".
        if (isOwner() && armed != null && presentedNow != null && presentedNow > armed) {
            if (!verified) onUnverified("counted")
            finishSwitch(true, null)
            return
        }
        // The owner falls back, which also closes the round; otherwise only the round is failed.
        if (isOwner()) fallBack("switch_timeout")
        else finishSwitch(false, "switch_timeout")
    }

    // Idempotent: only the first call of a round reports, which keeps the store from getting two
    // results.
    private fun finishSwitch(success: Boolean, reason: String?) {
        if (!switchPending) return
        switchPending = false
        handler.removeCallbacks(switchTick)
        diag(if (success) "direct_switch_ok" else "direct_switch_fail_${reason}", System.identityHashCode(faceView))
        onSwitchResult(success, reason)
    }

    // Owner-only and final for this binding. The sink key is recorded in fallenBack, so every
    // later bind for this sink refuses.
    private fun fallBack(reason: String) {
        if (!isOwner()) return
        handler.removeCallbacks(watchdog)
        // A pending deferred verdict is moot from here: the path has fallen.
        handler.removeCallbacks(deferredPresentCheck)
        // Player is being released: unbind without the GL revert and drop a pending switch.
        if (isReleasing()) {
            bound = false
            owners.remove(sink.key)
            sink.setDirectOutListener(null)
            faceView.visibility = View.INVISIBLE
            diag("direct_fallback_skip_released", System.identityHashCode(faceView))
            if (switchPending) dropSwitch()
            return
        }
        // The fallenBack entry is never removed in the shown code.
        fallenBack[sink.key] = reason
        bound = false
        owners.remove(sink.key)
        sink.setDirectOutListener(null)
        // Clear the direct surface before hiding the view.
        revertToGl("fallback")
        faceView.visibility = View.INVISIBLE
        diag("direct_fallback_$reason", System.identityHashCode(faceView))
        onFallback(reason)
        if (switchPending) finishSwitch(false, reason)
    }

    // Ends the round and releases the store lock without reporting a success or failure result.
    private fun dropSwitch() {
        switchPending = false
        handler.removeCallbacks(switchTick)
        diag("direct_switch_drop_detached", System.identityHashCode(faceView))
        onSwitchUnlock()
    }

    // Forgets this binding's push and clears the sink's direct surface, timing the call for
    // diagExtra.
    private fun revertToGl(reason: String) {
        // The revert's duration is reported through diagExtra.
        val costStart = System.nanoTime()
        // The reverting binding is no longer the one that pushed the surface.
        if (pushedBy[sink.key] === this) pushedBy.remove(sink.key)
        sink.setDirectVideoSurface(null)
        diagExtra(
            "direct_gl_revert_cost", System.identityHashCode(faceView),
            "ms=${(System.nanoTime() - costStart) / 1_000_000} at=$reason",
        )
    }

    // Maps keyed weakly by sink.key, shared by all bindings, so two bindings for the same player
    // coordinate through them.
    companion object {
        // sink.key -> the binding that last pushed its surface to the sink.
        private val pushedBy = WeakHashMap<Any, DirectOutBinding>()

        // sink.key -> the binding that currently owns direct output.
        private val owners = WeakHashMap<Any, DirectOutBinding>()

        // sink.key -> fallback reason: this sink stays on GL from then on.
        private val fallenBack = WeakHashMap<Any, String>()

        // Switch timeouts and deferred no-present verdicts are not counted as local fallbacks.
        fun countsTowardLocalFallback(reason: String): Boolean =
            reason != "switch_timeout" && reason != "deferred_no_present"

        /**
         * Layers the sink: the player's sink, an optional fault-injection wrap, face tracking that
         * mirrors attach state into the player, and a GL-pause gate when a GL view is given.
         */
        fun create(faceView: SurfaceView, mediampPlayer: MyukoGarlenexMediampPlayer, switchable: Boolean, glView: GarlenexSurfaceView?): DirectOutBinding {
            val inject = debugInject(faceView)
            val sink: DirectOutSink = inject?.wrap(GarlenexDirectOutSink(mediampPlayer.impl)) ?: GarlenexDirectOutSink(mediampPlayer.impl)
            val trackedSink = FaceTrackingSink(sink) { mediampPlayer.directFaceAttached = it }
            // Optional GL pause while direct output is active; only when a GL view exists.
            val glPause = glView?.let { view ->
                val glPauseDebug = debugGlPause(faceView)
                GlPauseWhileDirect(
                    { glPauseDebug ?: mediampPlayer.isGlPauseEnabled() },
                    view::pauseGlRendering,
                    view::resumeGlRendering,
                    { what: String, extra: String -> SurfaceDiag.log(what, System.identityHashCode(view), mediampPlayer, extra) },
                )
            }
            // A single lambda instance, so onViewDetached can clear kernelGlHook only while it
            // still holds this binding's hook.
            val reverter: (() -> Unit)? = glPause?.let { gate -> { gate.onKernelGl() } }
            // Captured by claimSwitch and the result and unlock callbacks, so they report against
            // the most recently claimed lock.
            var lockId = 0L
            val gatedSink: DirectOutSink = if (glPause != null) GlPauseSink(trackedSink, glPause) else trackedSink
            val binding = DirectOutBinding(
                faceView = faceView,
                sink = gatedSink,
                disabled = !mediampPlayer.isDirectOutAllowed,
                diag = { what, owner -> SurfaceDiag.log(what, owner, mediampPlayer); if (what == "direct_surface_set") DirectFaceAttachSignal.onDirectSurfaceSet(mediampPlayer) },
                watchdogMs = mediampPlayer.directOutWatchdogMs(),
                isPlaying = mediampPlayer::isDirectOutPlaying,
                onFallback = { reason ->
                    mediampPlayer.onDirectOutReport("gl", reason, if (countsTowardLocalFallback(reason)) mediampPlayer.countDirectFallback() else 0)
                },
                onHealthy = {
                    mediampPlayer.onDirectOutHealthy()
                    mediampPlayer.onDirectOutReport("direct", null)
                },
                onUnverified = mediampPlayer::onDirectOutUnverified,
                frameCounter = inject?.wrap(GarlenexDirectOutFrameCounter(mediampPlayer.impl)) ?: GarlenexDirectOutFrameCounter(mediampPlayer.impl),
                injectDestroyAfterAttach = inject == DirectOutInject.DESTROY_AFTER_ATTACH,
                claimSwitch = {
                    if (!switchable) false
                    else RenderModeStore.claimDirectSwitch()?.also { lockId = it.toLong() } != null
                },
                onSwitchResult = { ok, _ -> RenderModeStore.reportSwitchResult(ok, lockId) },
                onSwitchUnlock = { RenderModeStore.releaseSwitchLock(lockId) },
                isPausedByUser = mediampPlayer::isDirectOutPausedByUser,
                onViewAttached = {
                    glPause?.onViewAttached()
                    reverter?.let { mediampPlayer.kernelGlHook = it }
                },
                onViewDetached = { reverter?.let { r -> if (mediampPlayer.kernelGlHook === r) mediampPlayer.kernelGlHook = null } },
                onGlReady = { glPause?.onGlReady() },
                isReleasing = mediampPlayer::isDirectOutReleasing,
                diagExtra = { key, owner, extra -> SurfaceDiag.log(key, owner, mediampPlayer, extra) },
            )
            // Logs the active injection once, after the binding exists.
            inject?.let { SurfaceDiag.log("direct_inject_${it.token}", null, mediampPlayer) }
            return binding
        }

        // Debug override for the GL pause; null follows the player's setting.
        private fun debugGlPause(view: SurfaceView): Boolean? = null

        // Debug fault injection; null means none.
        private fun debugInject(view: SurfaceView): DirectOutInject? = null
    }
}
