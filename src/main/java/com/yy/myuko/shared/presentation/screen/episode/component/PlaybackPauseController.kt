package com.yy.myuko.shared.presentation.screen.episode.component

import org.openani.mediamp.PlaybackState

/** The player a paused session may resume; [matches] compares by identity. */
class ResumeTarget(private val identity: Any?) {
    fun matches(other: Any?): Boolean = identity === other
}

/** The resume a pause session owes once it ends; null target owes nothing. */
class ResumeOwnership(val target: ResumeTarget?)

/**
 * Resumes handed to the page lifecycle: a session released while the page is stopped resumes
 * when the page starts again. Outlives a controller rebuilt for a new player.
 */
class PlaybackLifecycleResumeCarry {
    internal var pageStopped = false
    internal var pending: ResumeOwnership? = null
    internal var pendingResume: (() -> Unit)? = null
}

/**
 * Temporary pauses that pages (sheets, the danmaku input, a transient audio focus loss) hold on
 * playback. A session pauses playing media and, when released, resumes it if it was the one that
 * paused it, the player is still the same and no other session still holds a pause.
 */
class PlaybackPauseController(
    private val playerStateSource: () -> PlaybackState,
    private val onPause: () -> Unit,
    private val onResume: () -> Unit,
    private val controllerIdentity: Any?,
    private val lifecycleResumeCarry: PlaybackLifecycleResumeCarry,
) {
    private val sessions = LinkedHashSet<PlaybackPauseSession>()

    fun openPagePauseSession(
        stateSource: () -> PlaybackState = playerStateSource,
        pause: () -> Unit = onPause,
        resume: () -> Unit = onResume,
        identity: Any? = controllerIdentity,
    ): PlaybackPauseSession {
        val session = PlaybackPauseSession(this, stateSource, pause, resume, identity)
        synchronized(sessions) { sessions += session }
        return session
    }

    /** The user paused: no open session resumes on release any more. */
    fun pausePersistently() {
        synchronized(sessions) { sessions.toList() }.forEach { it.dropResume() }
        lifecycleResumeCarry.pending = null
        lifecycleResumeCarry.pendingResume = null
        onPause()
    }

    fun onPageStopped() {
        lifecycleResumeCarry.pageStopped = true
    }

    /** The page is back: a resume left to the lifecycle runs now, if it still belongs to this player. */
    fun onPageStarted() {
        val carry = lifecycleResumeCarry
        carry.pageStopped = false
        val owner = carry.pending
        val resume = carry.pendingResume
        carry.pending = null
        carry.pendingResume = null
        if (owner.matches(controllerIdentity) && !hasHeldPause()) resume?.invoke()
    }

    internal val isPageStopped: Boolean get() = lifecycleResumeCarry.pageStopped

    internal fun handToLifecycle(owner: ResumeOwnership, resume: () -> Unit) {
        lifecycleResumeCarry.pending = owner
        lifecycleResumeCarry.pendingResume = resume
    }

    internal fun closed(session: PlaybackPauseSession) {
        synchronized(sessions) { sessions -= session }
    }

    internal fun hasHeldPause(): Boolean = synchronized(sessions) { sessions.any { it.holdsPause } }
}

/** One page's pause; feed it the player state while it is open, then [release] or [cancel] it. */
class PlaybackPauseSession internal constructor(
    private val controller: PlaybackPauseController,
    private val stateSource: () -> PlaybackState,
    private val pause: () -> Unit,
    private val resume: () -> Unit,
    private val identity: Any?,
) {
    private var open = true
    private var holding = true
    private var ownership: ResumeOwnership? = null

    internal val holdsPause: Boolean get() = open && ownership != null

    /** Pauses media that plays (or is about to); playback started by someone else after that ends the hold. */
    fun onPlaybackStateChanged(state: PlaybackState = stateSource()) {
        if (!open || !holding) return
        if (ownership == null) {
            if (requiresTemporaryPause(state)) {
                ownership = ResumeOwnership(ResumeTarget(identity))
                pause()
            }
        } else if (state == PlaybackState.PLAYING) {
            ownership = null
            holding = false
        }
    }

    /** Ends the session without resuming. */
    fun cancel() {
        if (!open) return
        open = false
        ownership = null
        controller.closed(this)
    }

    /** The owner stops holding the pause; the resume it owes stays for [release]. */
    fun cancelByOwner() {
        holding = false
    }

    /** While the page is stopped, leaves the resume to the page's next start; true when it did. */
    fun releaseToLifecycle(): Boolean {
        if (!open || !controller.isPageStopped) return false
        val owner = ownership
        open = false
        ownership = null
        controller.closed(this)
        if (owner != null) controller.handToLifecycle(owner, resume)
        return true
    }

    /** Ends the session and resumes playback it paused, unless another session still holds a pause. */
    fun release() {
        if (!open) return
        val owner = ownership
        open = false
        ownership = null
        controller.closed(this)
        if (owner.matches(identity) && !controller.hasHeldPause()) resume()
    }

    internal fun dropResume() {
        ownership = null
        holding = false
    }
}
