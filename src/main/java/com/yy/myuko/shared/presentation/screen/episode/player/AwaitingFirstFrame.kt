/*
 * Decides whether startup playback is still waiting for a visible picture.
 * rememberAwaitingStartupFirstFrame reads the player's first-frame signal through
 * rememberFirstFrameRendered and rememberFirstFramePresented. It latches that signal in state kept
 * per player and resetKey, then passes it to the pure check isAwaitingFirstFrame. A picture counts
 * as ready once the feature reports a presented frame or an audio-only start.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.shared.presentation.screen.episode.isPlaceholderPlayer

import kotlinx.coroutines.flow.MutableStateFlow

import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState

/**
 * 純判定：需要首幀顯示且首幀尚未顯示時，[playerState] 為 PLAYING 即視為「等待首幀」。
 */
internal fun isAwaitingFirstFrame(
    needsFirstFrame: Boolean,
    playerState: PlaybackState,
    firstFrameRendered: Boolean,
    startupShown: Boolean,
): Boolean =
    needsFirstFrame &&
        playerState == PlaybackState.PLAYING &&
        !firstFrameRendered &&
        !startupShown

/** 片頭是否仍需要等待可見畫面(READY、PLAYING 或緩衝暫停時)。 */
internal fun isStartupAwaitingPicture(
    enabled: Boolean,
    playerState: PlaybackState,
    pictureShown: Boolean,
): Boolean =
    enabled && !pictureShown && (
        playerState == PlaybackState.READY ||
        playerState == PlaybackState.PLAYING ||
        playerState == PlaybackState.PAUSED_BUFFERING
    )

/**
 * 首幀一旦顯示，在每個 player/resetKey 的存活期內會保持為已顯示(needsFirstFrame 為 false 時重置)。
 * 要換片由 [resetKey] 一併丟掉整個本地 state(連同 hold)替下一集重新判定。
 */
@Composable
internal fun rememberAwaitingStartupFirstFrame(
    player: MediampPlayer,
    resetKey: Any?,
    needsFirstFrame: Boolean,
    playerState: PlaybackState,
): Boolean {
    val firstFrameRendered = rememberFirstFrameRendered(player)
    // Keyed on player and resetKey, so a new player or a new episode key starts again at false.
    val playbackFirstFrameShown = remember(player, resetKey) { mutableStateOf(false) }
    // Once the latch is true it stays true while needsFirstFrame holds, even if the rendered
    // signal drops back to false. If needsFirstFrame is false, this is false and the side effect
    // clears the latch.
    val startupShown = needsFirstFrame && (playbackFirstFrameShown.value || firstFrameRendered)
    // The latch is written only after composition succeeds, and the guard skips writing an
    // unchanged value.
    SideEffect {
        if (playbackFirstFrameShown.value != startupShown) playbackFirstFrameShown.value = startupShown
    }
    return isAwaitingFirstFrame(
        needsFirstFrame = needsFirstFrame,
        playerState = playerState,
        firstFrameRendered = firstFrameRendered,
        startupShown = startupShown,
    )
}

/** 訂閱 player 上的 [PlaybackFirstFrame]。 */
@Composable
internal fun rememberFirstFrameRendered(player: MediampPlayer): Boolean {
    // Looked up once per player; it is null when the player has no such feature.
    val target = remember(player) { player.features[PlaybackFirstFrame] }
    return rememberFirstFramePresented(target, isPlaceholderPlayer(player))
}

@Composable
internal fun rememberFirstFramePresented(
    target: PlaybackFirstFrame?,
    ignore: Boolean = false,
): Boolean = key(target, ignore) {
    // key(target, ignore) discards these remembered flows when either input changes. A placeholder
    // player never reports a picture, and a player without the feature counts as presented at
    // once.
    val presented = remember {
        when {
            ignore -> MutableStateFlow(false)
            else -> target?.presented ?: MutableStateFlow(true)
        }
    }
    // Without the feature, an audio-only start never fires.
    val audioOnlyStarted = remember {
        target?.audioOnlyStarted ?: MutableStateFlow(false)
    }
    // Collection follows the lifecycle, so values update only while it is at least STARTED.
    val presentedState by presented.collectAsStateWithLifecycle()
    val audioOnlyState by audioOnlyStarted.collectAsStateWithLifecycle()
    firstFramePictureReady(presentedState, audioOnlyState)
}

/**
 * For example, presented false with audio-only true gives true, so audio-only playback ends the
 * wait without a picture.
 */
internal fun firstFramePictureReady(
    presented: Boolean,
    audioOnlyStarted: Boolean,
): Boolean = presented || audioOnlyStarted
