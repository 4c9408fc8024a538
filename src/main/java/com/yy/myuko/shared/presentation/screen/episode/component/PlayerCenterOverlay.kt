package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * 横屏播放器的中央浮层：按 [state] 画加载圈、错误面板、会员/广告/试看门或未激活封面；
 * Playing 与 Paused 不画内容。
 */
@Composable
fun PlayerCenterOverlay(
    state: CenterOverlayState,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
    onSwitchLineFromErrorPanel: () -> Unit,
    onSwitchResource: () -> Unit,
    onViewRecommendations: () -> Unit,
    onOpenExchange: () -> Unit,
    onOpenPreviousDirectDemand: () -> Unit,
    onRemovePreviousDemandAdTrial: () -> Unit,
    positionMs: Long,
    onWatchAdContinue: () -> Unit,
    onReplayTrial: () -> Unit,
    isImmersive: Boolean,
    onToggleImmersive: () -> Unit,
    showRetry: Boolean,
    showReplayTrial: Boolean,
    showSwitchResource: Boolean,
    showSwitchLineAction: Boolean,
    preferFullImmersive: Boolean,
    showCreateBackgroundTaskHint: Boolean,
    onOpenLineCenter: (() -> Unit)?,
) {
    val form = ErrorPanelForm.LandscapeFull
    // Feedback goes to the line center when one is offered, else back to the retry.
    val onFeedback = onOpenLineCenter ?: onRetry
    Box(modifier, contentAlignment = Alignment.Center) {
        when (state) {
            is CenterOverlayState.Loading,
            CenterOverlayState.Buffering,
            CenterOverlayState.AdLoading,
            CenterOverlayState.AdWaiting,
                -> AppBrandLoadingIndicator()

            is CenterOverlayState.PlaybackError -> ErrorOverlay(
                content = playbackErrorPanelContent(
                    message = state.message,
                    canSwitchSource = state.showSwitchSource && showSwitchLineAction,
                    onSwitchSource = onSwitchLineFromErrorPanel,
                    onRetry = onRetry,
                    onFeedback = onFeedback,
                ),
                form = form,
                modifier = Modifier.fillMaxSize().background(ScrimColor),
                errorCode = state.errorCode,
            )

            is CenterOverlayState.SourceError -> ErrorOverlay(
                content = when {
                    state.offlineWait -> offlineWaitPanelContent(onRetry)
                    state.lineBroken -> lineBrokenErrorPanelContent(onRetry, onViewRecommendations, onFeedback)
                    else -> retryableErrorPanelContent(
                        message = state.message,
                        canSwitchSource = state.showSwitchSource && showSwitchLineAction,
                        onSwitchSource = onSwitchLineFromErrorPanel,
                        onRetry = onRetry,
                        onFeedback = onFeedback,
                    )
                },
                form = form,
                modifier = Modifier.fillMaxSize().background(ScrimColor),
                errorCode = state.errorCode,
            )

            is CenterOverlayState.Unavailable -> ErrorOverlay(
                content = unavailableErrorPanelContent(state.message, onFeedback),
                form = form,
                modifier = Modifier.fillMaxSize().background(ScrimColor),
                errorCode = state.errorCode,
            )

            is CenterOverlayState.VipRequired -> GatePanel(
                message = "开通会员即可观看",
                primary = OverlayButton("开通会员", onOpenExchange, true),
                secondary = OverlayButton("看看别的剧", onViewRecommendations, false),
            )

            CenterOverlayState.AdRequired -> GatePanel(
                message = "看一段广告即可继续观看",
                primary = OverlayButton("看广告继续", onWatchAdContinue, true),
                secondary = OverlayButton("开通会员免广告", onOpenExchange, false),
            )

            CenterOverlayState.TrialEnded -> GatePanel(
                message = "试看已结束",
                primary = OverlayButton("开通会员", onOpenExchange, true),
                secondary = if (showReplayTrial) OverlayButton("重新试看", onReplayTrial, false) else null,
            )

            is CenterOverlayState.Inactive -> {
                state.coverUrl?.let { InactiveCoverLayer(it) }
                if (state.blockedError != null) {
                    GatePanel(
                        message = state.blockedError,
                        primary = if (showRetry) OverlayButton("重试", onRetry, true) else null,
                        secondary = null,
                    )
                } else if (state.showPlayButton) {
                    CoverPlayButton(if (state.pendingPlay) null else onRetry)
                }
                if (state.showBackButton) {
                    CoverBackButton(onRemovePreviousDemandAdTrial, Modifier.align(Alignment.TopStart))
                }
            }

            CenterOverlayState.Paused,
            CenterOverlayState.Playing,
                -> Unit
        }
    }
}

/** 中央浮层后面压暗视频的底：错误面板与各类门显示时铺满。 */
@Composable
fun PlayerPanelScrim(
    state: CenterOverlayState,
    modifier: Modifier = Modifier,
) {
    if (state.blocksPlayback) {
        Box(modifier.fillMaxSize().background(ScrimColor))
    }
}

private val ScrimColor = Color.Black.copy(alpha = 0.6f)

@Composable
private fun GatePanel(
    message: String,
    primary: OverlayButton?,
    secondary: OverlayButton?,
) {
    ErrorOverlay(
        content = ErrorPanelContent(message = message, primary = primary, secondary = secondary, footerLink = null),
        form = ErrorPanelForm.LandscapeFull,
        modifier = Modifier.fillMaxSize().background(ScrimColor),
    )
}
