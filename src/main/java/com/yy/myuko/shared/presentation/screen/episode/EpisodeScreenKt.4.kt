package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuOutsideDismiss
import com.yy.myuko.feature.danmaku.interaction.danmakuMenuOutsideTapDismiss
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.presentation.component.exchange.ExchangeBottomSheet
import com.yy.myuko.shared.presentation.component.exchange.ExchangeState
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
import com.yy.myuko.shared.presentation.screen.cast.CastEntitlementUnlockSheet
import com.yy.myuko.shared.presentation.screen.cast.CastRecoveryOverlay
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentViewModel
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.localEpisodeEntryCoverUrl
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewViewModel
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContentState
import org.tallator.mediamp.features.AspectRatioMode

/**
 * Lays out the episode screen as a stack: content first, then cast overlays, then sheets, with
 * most arguments forwarded unchanged to the content.
 */
@Composable
private fun episodeScreenImplLambda130_9_4(
    dismissState: DanmakuMenuOutsideDismiss,
    entryCoverUrl: String?,
    castOccupancy: CastOccupancy,
    mode: ScreenMode,
    model: EpisodeViewModel,
    isSheetVisible: Boolean,
    isSheetMaxNumber: Boolean,
    sheetVisible: MutableState<Boolean>,
    sheetText: MutableState<String>,
    onDismiss: () -> Unit,
    exchangeViewModel: ExchangeViewModel,
    reviewCommentsEnabled: Boolean,
    contentState: EpisodeContentState,
    items: List<*>,
    primaryText: String?,
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    fastSkipLock: PlayerFastSkipLockState,
    secondaryText: String?,
    isBannerEnabled: Boolean,
    watchAdVipBannerDecisionCache: WatchAdVipBannerDecisionCache,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    onContentTap: () -> Unit,
    playbackState: State<*>,
    isCompact: Boolean,
    onStateChanged: Function1<*, *>,
    onFailure: Function1<*, *>,
    onActivateParty: Function2<*, *, *>,
    onRefresh: () -> Unit,
    onObservePartyMetadata: Function1<*, *>,
    onSendPartyCommand: Function1<*, *>,
    onObserveParticipantsUpdated: Function2<*, *, *>,
    isFastSkipLockEnabled: Boolean,
    switchLaunchHintHandled: Boolean,
    onEpisodeListRetry: () -> Unit,
    aspectRatio: Float?,
    aspectRatioMode: AspectRatioMode,
    overlayContent: Function3<*, *, *, *>,
    uiState: State<*>,
    statusBarInsets: State<*>,
    pagerState: State<*>,
    loadState: State<*>,
    playerUiState: State<*>,
    danmakuUiState: State<*>,
    commentUiState: State<*>,
    reviewUiState: State<*>,
    castUiState: State<*>,
    exchangeState: State<ExchangeState>,
    castSessionSnapshot: State<CastSessionSnapshot>,
) {
    // The outside-tap dismissal sits on the outer Box, so it covers the content and every overlay
    // and sheet stacked inside it.
    Box(modifier = Modifier.fillMaxSize().danmakuMenuOutsideTapDismiss(dismissState), contentAlignment = Alignment.TopStart) {
        // The entry cover is only provided outside of full-screen mode
        CompositionLocalProvider(localEpisodeEntryCoverUrl provides if (!mode.isFull) entryCoverUrl else null) {
            // Drawn first, so every overlay and sheet that follows is drawn above the content.
            episodeScreenImplLambda130_9_4_0_1(
                mode,
                reviewCommentsEnabled,
                model,
                contentState,
                items,
                primaryText,
                danmakuInputPlaybackController,
                fastSkipLock,
                secondaryText,
                isBannerEnabled,
                watchAdVipBannerDecisionCache,
                commentViewModel,
                reviewViewModel,
                onContentTap,
                playbackState,
                isCompact,
                onStateChanged,
                onFailure,
                onActivateParty,
                onRefresh,
                onObservePartyMetadata,
                onSendPartyCommand,
                onObserveParticipantsUpdated,
                isFastSkipLockEnabled,
                onDismiss,
                switchLaunchHintHandled,
                exchangeViewModel,
                onEpisodeListRetry,
                aspectRatio,
                aspectRatioMode,
                overlayContent,
                uiState,
                statusBarInsets,
                pagerState,
                loadState,
                playerUiState,
                danmakuUiState,
                commentUiState,
                reviewUiState,
                castUiState,
                exchangeState,
            )
        }
        // Box children stack in call order; moving these calls changes which overlay covers which.
        CastingOnTvOverlay(occupancy = castOccupancy, mode = mode, onExitDetail = { episodeScreenImplLambda130_9_4_0_2_0(model) })
        // The recovery overlay and the unlock notice below read the same cast session snapshot, so
        // one snapshot change updates both.
        CastRecoveryOverlay(
            state = castRecoveryOverlayStateOf(episodeScreenImplLambda16(castSessionSnapshot)),
            onSelectRemote = { episodeScreenImplLambda130_9_4_0_3_0(model) },
            onRecoverCast = { episodeScreenImplLambda130_9_4_0_4_0(model) },
            onOpenCast = { episodeScreenImplLambda130_9_4_0_5_0(model) },
            onIgnoreForSession = { episodeScreenImplLambda130_9_4_0_6_0(model) },
        )
        // The unlock sheet is composed only while a notice is returned; a null result removes it.
        // Ad availability is checked again on each composition.
        castReconnectUnlockNoticeOrNull(episodeScreenImplLambda16(castSessionSnapshot))?.let { requirement ->
            CastEntitlementUnlockSheet(
                requirement = requirement,
                canUseAd = castReconnectUnlockCanWatchAd(requirement = requirement, isAdAvailable = model.isCastRewardedAdAvailable()),
                unlockTitle = model::unlockCastReconnectWithVip,
                confirmAction = model::watchCastReconnectAd,
                cancelAction = model::dismissCastReconnectUnlock,
                exitTitle = onDismiss,
            )
        }
        // isMaxNumber is true if either flag is set, while isMenuMaxNumber takes only
        // isSheetMaxNumber: visible=true and max=false gives true and false.
        val isSuccess = isSheetVisible || isSheetMaxNumber
        // Recomputed from sheetText on every composition of this block.
        val episode = episodeScreenImplLambda43(sheetText)
        // This lambda and the next capture the same sheetVisible and sheetText states, so both act
        // on one shared sheet state.
        val screen = { episodeScreenImplLambda130_9_4_0_8_0(sheetVisible, sheetText) }
        val profile = { episodeScreenImplLambda130_9_4_0_9_0(sheetVisible, sheetText) }
        // The same onDismiss callback reaches the unlock sheet and this sheet; changing it affects
        // both.
        ExchangeBottomSheet(
            isMaxNumber = isSuccess,
            name = episode,
            onRetry = screen,
            isUserInEpisode = profile,
            confirmLabel = onDismiss,
            isMenuMaxNumber = isSheetMaxNumber,
            uiState = episodeScreenImplLambda27(exchangeState),
            onInputChanged = exchangeViewModel.dispatchAction,
            allowDismiss = true
        )
    }
}
