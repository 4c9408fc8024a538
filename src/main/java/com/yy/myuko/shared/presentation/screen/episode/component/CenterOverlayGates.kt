/*
 * Maps playback state to the overlay shown in the centre of the player and decides when the
 * startup cover stays up. Each gate function picks one overlay from a PlaybackState and returns
 * null for every other state. blocksPlayback turns an overlay into the blocked flag that
 * startupCoverVisible takes. The first-frame latches turn a "picture shown" flag that can drop
 * back to false into one that stays true until the player, or the episode key, changes.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import org.openani.mediamp.MediampPlayer

/** 广告门：广告准备中时中央显示广告加载，其余状态为 null。 */
fun adGateCenterOverlayState(playback: PlaybackState): CenterOverlayState? = when (playback) {
    is PlaybackState.AdPending -> CenterOverlayState.AdLoading
    else -> null
}

/** 播放门：须看广告才能继续时中央显示广告强求，其余状态为 null。 */
fun playerGateCenterOverlayState(playback: PlaybackState): CenterOverlayState? = when (playback) {
    is PlaybackState.Error.AdRequired -> CenterOverlayState.AdRequired
    else -> null
}

/** 中央浮层是否挡住播放（错误、会员、广告强求、试看结束与非活动态）。 */
val CenterOverlayState.blocksPlayback: Boolean
    get() = when (this) {
        is CenterOverlayState.PlaybackError,
        is CenterOverlayState.SourceError,
        is CenterOverlayState.Unavailable,
        is CenterOverlayState.VipRequired,
        is CenterOverlayState.Inactive,
        CenterOverlayState.AdRequired,
        CenterOverlayState.TrialEnded,
            -> true

        else -> false
    }

/**
 * 启动封面：启动阶段 [active] 中、画面尚未出现（[pictureShown] 为 false）且中央浮层未挡住播放时显示。
 */
fun startupCoverVisible(
    active: Boolean,
    pictureShown: Boolean,
    blocked: Boolean,
): Boolean = active && !pictureShown && !blocked

/** [player] 存活期内首帧显示过一次即保持为 true。 */
@Composable
fun rememberFirstFrameShownOnce(player: MediampPlayer, shown: Boolean): Boolean =
    rememberFirstFrameLatch(player, Unit, shown)

/** 每集（[episodeKey]）首帧显示过一次即保持为 true，换集重新判定。 */
@Composable
fun rememberEpisodeFirstFrameShown(player: MediampPlayer, episodeKey: Any?, shown: Boolean): Boolean =
    rememberFirstFrameLatch(player, episodeKey, shown)

/**
 * The result is latched OR shown, so the first composition in which shown is true already returns
 * true, before SideEffect stores it. For example, if shown goes true and then false, the next
 * composition reads latched as true and still returns true. A new player or key remembers a fresh
 * false state, which starts the latch over.
 */
@Composable
private fun rememberFirstFrameLatch(player: MediampPlayer, key: Any?, shown: Boolean): Boolean {
    val latched = remember(player, key) { mutableStateOf(false) }
    val value = latched.value || shown
    // Written after composition; the guard skips writes that would only invalidate the state.
    SideEffect {
        if (value && !latched.value) latched.value = true
    }
    return value
}

/** 播放器自身报错而播放状态未带错误时的中央错误面板。 */
@Composable
fun rememberPlayerOnlyErrorOverlay(isPlayerError: Boolean, canSwitchSource: Boolean): CenterOverlayState =
    remember(isPlayerError, canSwitchSource) {
        // The panel is rebuilt only when one of the two flags changes. It uses fixed fallback
        // text, and the switch-source button shows exactly when canSwitchSource is true.
        CenterOverlayState.PlaybackError(
            message = retryableErrorMessage("", "播放出了点问题，重试一下", canSwitchSource, retryLaterCopy = false),
            showSwitchSource = canSwitchSource,
        )
    }
