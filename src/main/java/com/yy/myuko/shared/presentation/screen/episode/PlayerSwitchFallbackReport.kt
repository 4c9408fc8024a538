/*
 * Reports the playback position of the outgoing player when the player or episode changes or the
 * effect leaves composition, but only when the baseline avoids codec switching and cast has not
 * recorded the episode.
 */
package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import org.openani.mediamp.MediampPlayer

/** 当前 player 或剧集变化、效果离场时上报播放进度 */
@Composable
internal fun PlayerSwitchFallbackReportEffect(
    playerState: State<MediampPlayer?>,
    key: EpisodeKey?,
    phoneFallbackBaseline: PhoneFallbackBaseline,
    isRecordedByCast: (EpisodeKey) -> Boolean,
    onReport: (EpisodeAction.ReportPlaybackProgress) -> Unit,
) {
    // Reading the state during composition means a new player restarts the effect below.
    val currentPlayer = playerState.value
    DisposableEffect(currentPlayer, key) {
        onDispose {
            if (currentPlayer != null && key != null && phoneFallbackBaseline.avoidCodecSwitch && !isRecordedByCast(key)) {
                // The player and key used here are the ones captured at start, so the report
                // describes the old episode; duration falls back to 0 without media properties.
                onReport(
                    EpisodeAction.ReportPlaybackProgress(
                        episodeKey = key,
                        positionMs = currentPlayer.currentPositionMillis.value,
                        durationMs = currentPlayer.mediaProperties.value?.durationMillis ?: 0L,
                    ),
                )
            }
        }
    }
}
