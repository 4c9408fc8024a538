package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState
import org.openani.mediamp.features.PlaybackSpeed
import org.openani.mediamp.features.PlayerFeatures
import org.openani.mediamp.features.playerFeaturesOf

/** The player's controls: its play/pause toggle and the speed picked in its settings reach the playing episode's player; the media session's next and previous switch episodes. */
class EpisodePlayerControlsTest : EpisodeViewModelTestGraph() {
    private val speed = MutableStateFlow(1f)

    override fun newPlayer(): MediampPlayer = object : RecordingPlayer() {
        override val features: PlayerFeatures = playerFeaturesOf(
            PlaybackSpeed to object : PlaybackSpeed {
                override val valueFlow = speed
                override val value get() = speed.value
                override fun set(speed: Float) {
                    this@EpisodePlayerControlsTest.speed.value = speed
                }
            },
        )
    }

    @Test
    fun toggleFromThePlayerPausesAndResumesTheEpisode() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        val player = vm.activePlayer.value

        vm.onAction(EpisodeAction.TogglePlayback)
        withTimeout(10_000L) { player.playbackState.first { it == MediampPlaybackState.PAUSED } }
        // A second tap within 300 ms counts as the same tap.
        delay(400L)
        vm.onAction(EpisodeAction.TogglePlayback)
        withTimeout(10_000L) { player.playbackState.first { it == MediampPlaybackState.PLAYING } }
        Unit
    }

    @Test
    fun mediaSessionNextAndPreviousSwitchEpisodes() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        fun playing(state: EpisodeState) = ((state as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.selection?.episodeNum

        vm.onAction(EpisodeAction.PlayNextEpisode)
        withTimeout(10_000L) { vm.state.first { playing(it) == 2 } }
        vm.onAction(EpisodeAction.PlayPreviousEpisode)
        withTimeout(10_000L) { vm.state.first { playing(it) == 1 } }
        Unit
    }

    @Test
    fun pickedSpeedReachesThePlayer() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        vm.onAction(EpisodeAction.SetPlaybackSpeed(2f))
        withTimeout(10_000L) { speed.first { it == 2f } }
        Unit
    }
}
