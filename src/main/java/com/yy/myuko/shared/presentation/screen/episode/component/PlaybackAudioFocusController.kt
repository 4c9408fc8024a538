/*
 * Keeps track of whether the player holds audio focus through an AudioFocusPort, and reacts when
 * focus is gained or lost. Changes in playback state, background and casting decide when focus is
 * requested or released. The port calls back into onFocusChange with the result. A transient loss
 * opens a pause session from the pause controller, and a later Gain releases that session. The
 * flags holding, background, casting and disposed are shared by every entry point. No state or
 * focus event is acted on after dispose or while casting.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import org.openani.mediamp.PlaybackState

class PlaybackAudioFocusController(
    private val port: AudioFocusPort,
    private val pauseController: PlaybackPauseController,
    private val currentPlaybackState: () -> PlaybackState,
    private val pausePlayer: () -> Unit,
    private val onPersistentLoss: () -> Unit,
    private val onRequestDenied: () -> Unit,
) {
    /**
     * Set on a granted request and cleared by release or a permanent loss, so the port is only
     * told to abandon focus while this is true.
     */
    private var holding = false
    private var background = false
    private var casting = false
    private var disposed = false
    /**
     * Non-null while a transient loss has paused playback through the pause controller.
     */
    private var transientPause: PlaybackPauseSession? = null

    fun onPlaybackStateChanged(playbackState: PlaybackState) {
        if (disposed || casting) return
        if (playbackState != PlaybackState.PLAYING) {
            releaseIfPausedInBackground(playbackState)
            return
        }
        // When a transient pause is still open, focus is requested again even though it is held,
        // so a grant can cancel that pause.
        if (holding && transientPause == null) return

        // On a grant, the open pause session is cancelled instead of released.
        if (port.request(::onFocusChange)) {
            holding = true
            transientPause?.cancel()
            transientPause = null
            logger.i { "event=audio_focus_granted" }
            return
        }

        val inSplitScreen = isInSplitScreen()

        logger.i {
            "event=audio_focus_denied transient=${transientPause != null} multiWindow=$inSplitScreen"
        }
        // Whether a denied request pauses playback depends on the split-screen result.
        if (shouldPauseWhenFocusDenied(inSplitScreen)) {
            pausePlayer()
            onRequestDenied()
        }
    }

    fun onBackgroundChanged(background: Boolean) {
        // Repeated values are ignored.
        if (this.background == background) return
        this.background = background
        if (background) {
            releaseIfPausedInBackground(currentPlaybackState())
        }
    }

    /** The app went to the background. */
    fun onAppBackground() = onBackgroundChanged(true)

    fun onCastingChanged(casting: Boolean) {
        if (this.casting == casting) return
        this.casting = casting
        // Turning casting off requests nothing; focus is asked for again only on the next PLAYING
        // state.
        if (casting) release()
    }

    fun onEpisodeChanged() {
        transientPause?.cancel()
        transientPause = null
    }

    fun dispose() {
        // A second call does nothing.
        if (disposed) return
        release()
        disposed = true
    }

    fun onFocusChange(change: AudioFocusChange) {
        if (disposed || casting) return
        // While in the background, focus events are ignored unless focus is still held.
        if (background && !holding) return
        logger.i { "event=audio_focus_change change=$change transient=${transientPause != null}" }
        if ((change == AudioFocusChange.Loss || change == AudioFocusChange.LossTransient) &&
            shouldIgnoreFocusLoss(
                isInSplitScreen(),
                background,
                port.isInCall(),
            )
        ) {
            logger.i { "event=audio_focus_loss_ignored change=$change" }
            // Even when the loss is ignored, a permanent loss still drops focus and abandons it,
            // but onPersistentLoss is not called.
            if (change == AudioFocusChange.Loss) {
                holding = false
                transientPause?.cancel()
                transientPause = null
                port.abandon()
            }
            return
        }

        when (change) {
            AudioFocusChange.Gain -> {
                transientPause?.let {
                    transientPause = null
                    it.release()
                }
            }

            AudioFocusChange.Loss -> {
                holding = false
                transientPause?.cancel()
                transientPause = null
                port.abandon()
                onPersistentLoss()
            }

            AudioFocusChange.LossTransient -> {
                // If transient losses repeat, the first session is kept.
                if (transientPause != null) return
                transientPause = pauseController.openPagePauseSession()
                transientPause?.onPlaybackStateChanged(currentPlaybackState())
            }

            AudioFocusChange.LossTransientCanDuck -> Unit
        }
    }

    fun release() {
        transientPause?.cancel()
        transientPause = null
        if (holding) {
            holding = false
            port.abandon()
        }
    }

    /**
     * Picture-in-picture does not count as split-screen, even in multi-window mode.
     */
    private fun isInSplitScreen(): Boolean = port.isInMultiWindow && !port.isInPictureInPicture

    private fun releaseIfPausedInBackground(playbackState: PlaybackState) {
        // Focus is kept while a transient pause is open, so a later Gain can still resume
        // playback.
        if (!background || !holding || transientPause != null) return
        if (playbackState == PlaybackState.PLAYING) return

        logger.i { "event=audio_focus_release_background state=$playbackState" }
        release()
    }

    private companion object {
        val logger = com.yy.myuko.core.platform.logger("PlaybackAudioFocus")
    }
}
