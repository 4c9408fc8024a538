/*
 * Builds the episode screen's danmaku layers from one EpisodeDanmakuBindings: a render layer, an
 * ad layer, a feature-overlay box and a gesture layer. All of them act on the same
 * bindings.hostState, and the render and gesture layers emit nothing while the host pool reports
 * that state as a deferred placeholder. The render layer registers host environment, fold counts
 * and top-bar reserve before drawing the player, then adds feature overlays. Gesture callbacks
 * become clipboard writes or EpisodeAction dispatches through bindings.onAction.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.host

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.yy.myuko.feature.danmaku.ui.DanmakuGestureHost
import com.yy.myuko.feature.videoplayer.ui.LocalPlayerTopBarBottomInRoot
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.clear
import com.yy.myuko.shared.presentation.res.icon.copy
import com.yy.myuko.shared.presentation.res.icon.warning
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.danmakuListForPlayer
import com.yy.myuko.shared.presentation.screen.episode.isPlaceholderPlayer
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeDanmakuPlayer
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.danmaku.EpisodeDanmakuFeatures
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.AdDanmakuLayer
import com.yy.myuko.shared.presentation.screen.episode.danmaku.fold.RegisterEpisodeFoldCounts
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.widget.shouldShowAppCopyTip
import org.openani.mediamp.MediampPlayer

/**
 * Draws danmaku over the player; list defaults to the bindings' full danmakuList, so callers pass
 * a different list only to override it.
 */
@Composable
internal fun EpisodeDanmakuRenderLayer(
    danmaku: EpisodeDanmakuBindings,
    player: MediampPlayer,
    isPaused: Boolean,
    list: List<DanmakuUiModel> = danmaku.danmakuList,
    hideCover: Boolean = false,
) {
    val bindings = danmaku
    val playerState = player
    // A deferred placeholder host has nothing to render yet.
    if (EpisodeDanmakuHostPool.isDeferredPlaceholder(bindings.hostState)) return
    // The duration is handed over as a lambda, so it is read when called rather than fixed at
    // composition, and yields 0L while media properties or their duration are null; remember keyed
    // on the player makes a new lambda only for a new player instance.
    RegisterEpisodeDanmakuHostEnv(
        state = bindings.hostState,
        episodeDurationMs = remember(playerState) {
            { playerState.mediaProperties.value?.durationMillis ?: 0L }
        },
    )
    // These registrations run before EpisodeDanmakuPlayer is emitted, in the same composition
    // pass.
    RegisterEpisodeFoldCounts(bindings.hostState, bindings.foldCounts)
    RegisterTopBarDanmakuReserve(bindings.hostState)
    // Whether the player is a placeholder is passed along with the list, so danmakuListForPlayer
    // decides what the player actually receives.
    EpisodeDanmakuPlayer(
        danmakuHostState = bindings.hostState,
        danmakuList = danmakuListForPlayer(
            isPlaceholder = isPlaceholderPlayer(playerState),
            list = list,
        ),
        playerState = playerState,
        paused = isPaused,
        modifier = Modifier.danmakuCoverGateAlpha(hideCover),
    )
    // Overlays are emitted after the player, using the fixed feature list.
    EpisodeDanmakuOverlays(bindings, EpisodeDanmakuFeatures.overlays)
}

/**
 * Unlike the render and gesture layers, this one does not check for a deferred placeholder host
 * before composing.
 */
@Composable
internal fun EpisodeDanmakuAdLayer(
    danmaku: EpisodeDanmakuBindings,
    player: MediampPlayer,
    isPlaying: Boolean,
    videoActive: Boolean,
) {
    // The ad layer follows the player's position flow; it reserves room on the danmaku host only
    // while the video (and with it the host) is shown.
    AdDanmakuLayer(
        episode = danmaku.adEpisode,
        playout = danmaku.adPlayout,
        positionMs = player.currentPositionMillis,
        isPlaying = isPlaying,
        isDanmakuOn = videoActive,
        host = danmaku.hostState,
    )
}

@Composable
internal fun EpisodeDanmakuOverlays(
    bindings: EpisodeDanmakuBindings,
    overlays: List<@Composable BoxScope.(EpisodeDanmakuBindings) -> Unit>,
) {
    // An empty list emits nothing, not even the full-size Box.
    if (overlays.isEmpty()) return
    Box(Modifier.fillMaxSize()) {
        // Each overlay gets the same bindings, in list order, inside one full-size Box scope.
        overlays.forEach { it(bindings) }
    }
}

@Composable
internal fun EpisodeDanmakuGestureLayer(
    danmaku: EpisodeDanmakuBindings,
    tipController: PlayerTipController,
    modifier: Modifier = Modifier,
) {
    val bindings = danmaku
    val playerTips = tipController
    // A deferred placeholder host has nothing to interact with yet.
    if (EpisodeDanmakuHostPool.isDeferredPlaceholder(bindings.hostState)) return
    // Keyed on bindings, so routers and menu providers are rebuilt only when a different bindings
    // object arrives, not on every recomposition.
    val danmakuTapRouters = remember(bindings) { EpisodeDanmakuFeatures.tapRouters(bindings) }
    val danmakuMenuProviders = remember(bindings) { EpisodeDanmakuFeatures.menuProviders(bindings) }
    val clipboard = LocalClipboardManager.current
    val topBarBottomPx = LocalPlayerTopBarBottomInRoot.current
    // Copy writes to the clipboard and shows the centered tip only when shouldShowAppCopyTip is
    // true; delete and report are turned into EpisodeAction dispatches, with report also carrying
    // the account session.
    DanmakuGestureHost(
        state = bindings.hostState,
        isLoggedIn = bindings.accountSession.isLoggedIn,
        copyIcon = AppIcons.copy,
        deleteIcon = AppIcons.clear,
        reportIcon = AppIcons.warning,
        onCopy = { text ->
            clipboard.setText(AnnotatedString(text))
            if (shouldShowAppCopyTip()) playerTips.showCenter("已复制")
        },
        onDelete = { danmakuId -> bindings.onAction(EpisodeAction.DeleteDanmaku(danmakuId)) },
        onReport = { danmakuId, danmakuText, canDelete, isOwner, isLoggedIn ->
            bindings.onAction(
                EpisodeAction.OpenDanmakuReport(
                    id = danmakuId,
                    content = danmakuText,
                    canDelete = canDelete,
                    isOwner = isOwner,
                    isLoggedIn = isLoggedIn,
                    accountSession = bindings.accountSession,
                ),
            )
        },
        modifier = modifier,
        danmakuTapRouters = danmakuTapRouters,
        danmakuMenuProviders = danmakuMenuProviders,
        topBarBottomPx = topBarBottomPx,
    )
}
