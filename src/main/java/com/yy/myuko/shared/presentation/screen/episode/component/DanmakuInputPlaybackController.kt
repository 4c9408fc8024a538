package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStall
import org.tallator.mediamp.MediampPlayer
import org.tallator.mediamp.PlaybackState

/**
 * Playback while the danmaku input is open: opening (or focusing) the input pauses the video
 * through a [PlaybackPauseController] session, closing it resumes what the input paused. A pause
 * or play by the user, or a pause from outside, hands playback back to them: closing the input
 * then resumes nothing.
 */
@Stable
class DanmakuInputPlaybackController(
    private val pauseController: PlaybackPauseController,
    private val currentPlaybackState: () -> PlaybackState,
) {
    var isInputVisible by mutableStateOf(false)
        private set

    private var session: PlaybackPauseSession? = null

    fun showInput() {
        isInputVisible = true
    }

    fun hideInput() {
        onInputClosed()
    }

    fun onInputOpened() {
        isInputVisible = true
        if (session == null) {
            session = pauseController.openPagePauseSession().also { it.onPlaybackStateChanged(currentPlaybackState()) }
        }
    }

    fun onInputFocused() = onInputOpened()

    fun onInputClosed() {
        isInputVisible = false
        val open = session ?: return
        session = null
        if (!open.releaseToLifecycle()) open.release()
    }

    /** The keyboard coming up means the input is in use. */
    fun onImeVisibilityChanged(visible: Boolean) {
        if (visible && isInputVisible) onInputOpened()
    }

    fun onPlaybackToggledByUser() = dropSession()

    fun onPlaybackPausedExternally() = dropSession()

    fun onPageStarted() = pauseController.onPageStarted()

    fun onPageStopped() = pauseController.onPageStopped()

    /** The input finished elsewhere (the player's own input sheet): resume what it paused. */
    fun resume() = onInputClosed()

    private fun dropSession() {
        session?.cancel()
        session = null
    }
}

@Composable
fun rememberDanmakuInputPlaybackController(
    player: MediampPlayer,
    pauseController: PlaybackPauseController,
): DanmakuInputPlaybackController = remember(player, pauseController) {
    DanmakuInputPlaybackController(pauseController) { playbackStateWithStall(player) }
}
