package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStall
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState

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

    /** Player state changes while the input is open: media started after the input opened is paused again. */
    fun onPlaybackStateChanged(player: MediampPlayer, state: PlaybackState) {
        session?.onPlaybackStateChanged(state)
    }

    /** The user toggled playback: from now on playback is theirs. */
    fun onUserPlaybackToggle(player: MediampPlayer) = onPlaybackToggledByUser()

    /** The input shows: it holds playback paused while open. */
    fun onInputAutoPause() = onInputOpened()

    /** The sleep timer ran out: playback stops for good, closing the input resumes nothing. */
    fun onSleepDeadline(pauseController: PlaybackPauseController) {
        onPlaybackPausedExternally()
        pauseController.pausePersistently()
    }

    /** The app went to the background: the input closes and what it paused resumes when the page starts again. */
    fun onAppBackground(pauseController: PlaybackPauseController) {
        pauseController.onPageStopped()
        onInputClosed()
    }

    /** Picture-in-picture closed while the page is not started: as [onAppBackground]. */
    fun onPictureInPictureClosed(pauseController: PlaybackPauseController) = onAppBackground(pauseController)

    /** Audio focus came back after a transient loss: an open input keeps playback paused. */
    fun onAudioFocusGainTransient(pauseController: PlaybackPauseController) {
        if (isInputVisible) session?.onPlaybackStateChanged(currentPlaybackState())
    }

    /** Fullscreen, layout or picture-in-picture changed: the input of the old presentation closes. */
    fun onScreenPresentationChanged(screenMode: ScreenMode, inPictureInPicture: Boolean) {
        if (isInputVisible) onInputClosed()
    }

    /** Another episode is selected: the pause taken on the old one is dropped, an open input holds the new one. */
    fun onPlaybackSessionChanged(selection: EpisodeSelection?) {
        dropSession()
        if (isInputVisible) onInputOpened()
    }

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
