/*
 * Builds the episode player surface: a skinned progress-thumb helper, and a wrapper that picks
 * between the live player stack and a pre-playback centre overlay. Inputs come in as parameters:
 * the player, danmaku bindings, playback and report state, and gate flags. Results leave only
 * through callbacks such as onEpisodeAction, onStartPlayback, onTrialAction and onRetry. The
 * wrapper keeps one piece of local state, a report-panel flag that PlayerContent writes back. It
 * also collects the player's playback flow, so a pause or resume recomposes the danmaku layers
 * with the new playing flag.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.yy.myuko.business.skins.ui.skinsProgressThumbUrl
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.presentation.screen.episode.DanmakuReportUiState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.component.CenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerLoginAction
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerCenterOverlay
import com.yy.myuko.shared.presentation.screen.episode.component.playerGateCenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuAdLayer
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuGestureLayer
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuRenderLayer
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import com.yy.myuko.shared.presentation.screen.episode.player.PlayerContent
import com.yy.myuko.shared.presentation.screen.episode.player.PlayerInteractionMode
import com.yy.myuko.shared.presentation.screen.episode.player.panel.HorizontalDanmakuReportPanel
import org.openani.mediamp.MediampPlayer

/**
 * Draws the skin thumb that the wrapper below passes as PlayerContent's progress overlay. It is
 * called only when skinsProgressThumbUrl returns a non-null value, so url is never null here.
 * White is supplied as the fallback colour, and the test tag lets UI tests locate this thumb.
 */
@Composable
internal fun LandscapeProgressSkinThumb(
    url: String,
) {
    // The size comes from the shared SkinProgressThumbSize value. Only the 10 dp item padding, the
    // white fallback and the test tag are set at this call site.
    SkinProgressThumb(
        url = url,
        size = SkinProgressThumbSize,
        itemPadding = 10.dp,
        fallbackColor = Color.White,
        modifier = Modifier.testTag("LandscapeProgressSkinThumb"),
    )
}

/**
 * Hosts the episode player, its danmaku layers and report panel once playback has started, and
 * the inactive centre overlay before that.
 */
@Composable
fun MovablePlayerWrapper(
    modifier: Modifier = Modifier,
    playerState: MediampPlayer,
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    onOpenInput: (() -> Unit) -> Unit = { openInput -> openInput() },
    fastSkipLockState: PlayerFastSkipLockState,
    coverUrl: String?,
    isDanmakuOn: Boolean,
    danmaku: EpisodeDanmakuBindings,
    playback: PlaybackState,
    isPlaybackStarted: Boolean,
    isPlayRequestPending: Boolean = false,
    playIntentBlockedMessage: String? = null,
    showPlayButton: Boolean = true,
    onStartPlayback: () -> Unit,
    onSelectQuality: (VideoQualityUi) -> Unit,
    onPlaybackSpeedChange: (Float) -> Unit,
    reportUiState: DanmakuReportUiState = DanmakuReportUiState(),
    onEpisodeAction: (EpisodeAction) -> Unit = { _ -> },
    onDanmakuToggle: (Boolean) -> Unit = { _ -> },
    controlsLocked: Boolean = false,
    overlayPinned: Boolean = false,
    onSkipLockChange: (Boolean) -> Unit = {},
    onBack: () -> Unit = {},
    onRetry: () -> Unit = {},
    onOverlayClose: () -> Unit = {},
    onOverlayTap: () -> Unit = {},
    interactionLocked: Boolean,
    interactionMode: PlayerInteractionMode = PlayerInteractionMode.Normal,
    onTrialAction: (EpisodeAction) -> Unit = {},
) {
    // Both branches, the live player and the inactive overlay, are composed inside this
    // OnDarkSurface block, together with the locals and state read just below.
    OnDarkSurface {
        // Read from a composition local supplied by an enclosing provider. Its only consumer here
        // is the danmaku gesture layer, which receives it only while danmaku is on.
        val tipController = LocalPlayerTipController.current
        val loginAction = LocalPlayerLoginAction.current
        // Kept by remember, so it survives the recompositions caused by playback-state emissions.
        // It returns to false whenever the wrapper leaves composition and comes back.
        // PlayerContent is its only writer, and ReportEpisodeModalLayerVisibility is its only
        // reader.
        var reportPanelVisible by remember { mutableStateOf(false) }
        // The report modal counts as open if either the view-model state or the locally tracked
        // panel flag says so; the local flag only changes through onModalLayerVisibleChange,
        // while PlayerContent itself is driven by reportUiState.isVisible.
        ReportEpisodeModalLayerVisibility(reportUiState.isVisible || reportPanelVisible, onDanmakuToggle)

        // 跟皮肤同步：读取当前进度条 thumb 皮肤
        val progressThumbUrl = skinsProgressThumbUrl()

        // 播放/暂停状态——弹幕停/播随暂停/播，由真实播放状态驱动。
        val playerPlaybackState by playerState.playbackState.collectAsStateWithLifecycle()
        // Recomputed on every emission of the collected flow. For example, when the player pauses,
        // isPlaying turns false. In that same pass the render layer gets isPaused = true and the
        // ad layer gets isPlaying = false, so the two layers never disagree about the pause.
        val isPlaying = playerPlaybackState.isPlaying

        // The outer Box always paints the episode video background, so the area is never
        // transparent before playback starts or in previews. The caller's modifier applies here,
        // while each child fills the box with its own fillMaxSize.
        Box(
            modifier = modifier.background(episodeVideoBackgroundColor()),
            contentAlignment = Alignment.TopStart,
        ) {
            // Previews set LocalInspectionMode, so the real player is never composed there; with
            // isPlaybackStarted true in a preview, only the background box is drawn.
            if (!LocalInspectionMode.current && isPlaybackStarted) {
                // PlayerContent receives the danmaku stack as slots instead of building it itself:
                // the gesture layer, the render and ad layers, the skinned progress overlay and
                // the report side sheet. The progress overlay is null when no skin thumb URL is
                // available. interactionLocked is forwarded as isInPiPMode and onSkipLockChange as
                // onLockedChange. The side sheet is shown according to reportUiState.isVisible,
                // while its open and closed changes come back through onModalLayerVisibleChange.
                PlayerContent(
                    player = playerState,
                    danmakuInputPlaybackController = danmakuInputPlaybackController,
                    guardAction = onOpenInput,
                    modifier = Modifier.fillMaxSize(),
                    fastSkipLockState = fastSkipLockState,
                    gestureHostContent = if (isDanmakuOn) {
                        {
                            // With danmaku off the gesture slot gets an empty lambda rather than
                            // null, so PlayerContent always receives a layer but no danmaku
                            // gestures are handled.
                            EpisodeDanmakuGestureLayer(
                                danmaku = danmaku,
                                tipController = tipController,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    } else {
                        {}
                    },
                    danmakuContent = {
                        if (isDanmakuOn) {
                            // The render layer exists only while danmaku is on and pauses
                            // whenever the player is not playing; the ad layer after it is always
                            // composed and gets isDanmakuOn as videoActive instead.
                            EpisodeDanmakuRenderLayer(
                                danmaku = danmaku,
                                player = playerState,
                                isPaused = !isPlaying,
                            )
                        }
                        EpisodeDanmakuAdLayer(
                            danmaku = danmaku,
                            player = playerState,
                            isPlaying = isPlaying,
                            videoActive = isDanmakuOn,
                        )
                    },
                    onBackPressed = onBack,
                    onRetry = onRetry,
                    onQualitySelected = onSelectQuality,
                    onPlaybackSpeedChange = onPlaybackSpeedChange,
                    progressOverlay = progressThumbUrl?.let { url ->
                        { LandscapeProgressSkinThumb(url) }
                    },
                    sideSheetContent = {
                        HorizontalDanmakuReportPanel(
                            reason = reportUiState.reason,
                            detail = reportUiState.detail,
                            danmakuText = reportUiState.danmakuText,
                            blockUser = reportUiState.blockUser,
                            canBlock = reportUiState.canBlock,
                            submitting = reportUiState.isSubmitting,
                            onReasonChange = { reason ->
                                onEpisodeAction(EpisodeAction.SelectDanmakuReportReason(reason))
                            },
                            onDetailChange = { detail ->
                                onEpisodeAction(EpisodeAction.ChangeDanmakuReportDetail(detail))
                            },
                            onBlockUserChange = { blockUser ->
                                onEpisodeAction(EpisodeAction.ChangeDanmakuReportBlockUser(blockUser))
                            },
                            onDismiss = {
                                if (!reportUiState.isSubmitting) {
                                    // Both calls are skipped while a report is submitting, so a
                                    // dismiss tap during submission leaves the panel and the
                                    // report state untouched. Otherwise goBack runs first and
                                    // DismissDanmakuReport is dispatched after it. The lambda is
                                    // rebuilt on each recomposition, so it reads the latest
                                    // isSubmitting value.
                                    goBack()
                                    onEpisodeAction(EpisodeAction.DismissDanmakuReport)
                                }
                            },
                            onSubmit = { onEpisodeAction(EpisodeAction.SubmitDanmakuReport) },
                        )
                    },
                    showDanmakuReport = reportUiState.isVisible,
                    onModalLayerVisibleChange = { reportPanelVisible = it },
                    isInPiPMode = interactionLocked,
                    onLockedChange = onSkipLockChange,
                    playbackState = playback,
                    interactionMode = interactionMode,
                )
            }
            // This overlay and PlayerContent are exclusive on isPlaybackStarted, so exactly one of
            // them is composed outside previews. The back action is offered only when the gate
            // state for this playback is TrialEnded.
            if (!isPlaybackStarted) {
                // The overlay is always built as CenterOverlayState.Inactive, with the wrapper's
                // flags passed straight through. For example, if the gate state for this playback
                // is TrialEnded, showBackButton becomes true. A pending request with a blocked
                // message passes both through as pendingPlay and blockedError. The overlay's retry
                // starts playback through onStartPlayback, while the wrapper's onRetry is handed
                // to onRemovePreviousDemandAdTrial. Replaying a trial dispatches
                // EpisodeAction.ReplayTrial through onTrialAction, not onEpisodeAction, and
                // positionMs is fixed at zero.
                PlayerCenterOverlay(
                    state = CenterOverlayState.Inactive(
                        showPlayButton = showPlayButton,
                        showBackButton = playerGateCenterOverlayState(playback) == CenterOverlayState.TrialEnded,
                        pendingPlay = isPlayRequestPending,
                        blockedError = playIntentBlockedMessage,
                    ),
                    modifier = Modifier.fillMaxSize(),
                    onRetry = onStartPlayback,
                    // Only the Inactive state is shown here: the error, membership and ad
                    // panels' actions never show, so they do nothing.
                    onSwitchLineFromErrorPanel = {},
                    onSwitchResource = {},
                    onViewRecommendations = {},
                    onOpenExchange = {},
                    onOpenPreviousDirectDemand = {},
                    onRemovePreviousDemandAdTrial = onRetry,
                    positionMs = 0L,
                    onWatchAdContinue = {},
                    onReplayTrial = {
                        onTrialAction(EpisodeAction.ReplayTrial)
                    },
                    isImmersive = false,
                    onToggleImmersive = {},
                    showRetry = true,
                    showReplayTrial = true,
                    showSwitchResource = false,
                    showSwitchLineAction = false,
                    preferFullImmersive = false,
                    showCreateBackgroundTaskHint = false,
                    onOpenLineCenter = null,
                )
            }
        }
    }
}
