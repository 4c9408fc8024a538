package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
import com.yy.myuko.shared.presentation.membership.component.rememberCurrentMembership
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentViewModel
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.layout.NarrowNormalLayout
import com.yy.myuko.shared.presentation.screen.episode.layout.WideFullLayout
import com.yy.myuko.shared.presentation.screen.episode.layout.WideNormalLayout
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.ShortDramaVerticalLayout
import com.yy.myuko.shared.presentation.screen.episode.player.isEpisodeSwitchPending
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewState
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewViewModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.getDanmakuLikeUiStates
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.getFoldCountsByIdForUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.getVisibleDanmakuListForUi
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContentState
import org.tallator.mediamp.MediampPlayer
import org.tallator.mediamp.features.AspectRatioMode

/**
 * Picks and draws the episode layout for the current screen mode.
 */
@Composable
private fun EpisodeModeLayout(
    mode: ScreenMode,
    episodeState: State<EpisodeState>,
    commentState: State<CommentState>,
    reviewState: State<ReviewState>,
    playerState: State<MediampPlayer>,
    switchTarget: State<Int?>,
    switching: State<Boolean>,
    loginState: State<LoginState>,
    isLoadingState: State<Boolean>,
    titleState: State<String>,
    subtitleState: State<String>,
    wideFullState: State<Any?>,
    episodeKey: String,
    episodes: List<Episode>,
    playbackKey: String,
    danmakuEnabled: Boolean,
    forceDanmakuOn: Boolean,
    danmakuController: DanmakuInputPlaybackController,
    vipBannerCache: WatchAdVipBannerDecisionCache,
    showBanner: Boolean,
    contentState: EpisodeContentState,
    fastSkipLockState: PlayerFastSkipLockState,
    viewModel: EpisodeViewModel,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    exchangeViewModel: ExchangeViewModel,
    onPlayerAction: (String) -> Unit,
    onDanmakuSend: (String, Boolean) -> Unit,
    onDanmakuToggle: (Boolean) -> Unit,
    onDanmakuSent: (String, Boolean) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onFullscreenToggle: () -> Unit,
    onQualityChange: (String) -> Unit,
    onAddDanmaku: (String) -> Unit,
    onLayoutChange: (Int, Int, Int) -> Unit,
    onClose: () -> Unit,
    isLandscape: Boolean,
    isFullscreen: Boolean,
    widthFraction: Float?,
    aspectRatioMode: AspectRatioMode,
) {
    // Each branch reads only the State values it uses. While one mode is active, changes to states
    // read only by other branches do not recompose this function: for example reviewState and
    // loginState in NarrowFull, or wideFullState outside the fallback. Every mode other than the
    // three listed falls through to WideFullLayout.
    when (mode) {
        ScreenMode.NarrowNormal -> {
            // Reading State.value here, during composition, subscribes this function to that
            // state. The values derived below all come from episodeState as read in this same
            // composition pass.
            val pEpisodeState = episodeState.value
            val pCommentState = commentState.value
            val pReviewState = reviewState.value
            val pPlayer = playerState.value
            val pIsDanmakuOn = episodeState.value.isDanmakuOn
            // The flag handed to the layout is this combined value, while isDanmakuOn is passed
            // separately as the raw toggle state.
            val pEffectiveDanmakuEnabled = resolveTabDanmakuEnabled(
                persistedApplied = episodeState.value.danmaku.persistedApplied,
                danmakuOn = episodeState.value.isDanmakuOn,
                danmakuEnabled = danmakuEnabled
            )
            // With no selection the host state gets an empty name and episode 0, whereas
            // isEpisodeSwitchPending below receives the null episode number unchanged.
            val pEpisodeName = episodeState.value.selection?.episodeName ?: ""
            val pDanmakuHostState = viewModel.getDanmakuHostState(
                episodeName = pEpisodeName,
                episodeNum = episodeState.value.selection?.episodeNum ?: 0
            )
            val pVisibleDanmaku = episodeState.value.danmaku.getVisibleDanmakuListForUi()
            val pAccountSession = episodeState.value.danmaku.accountSession
            val pLikeStates = episodeState.value.danmaku.getDanmakuLikeUiStates()
            val pFoldCounts = episodeState.value.danmaku.getFoldCountsByIdForUi()
            val pDanmakuAdEpisode = episodeState.value.danmaku.adEpisode
            val pDanmakuAdPlayout = viewModel.danmakuAdPlayout
            // The bindings object is rebuilt on every recomposition of this branch from the lists
            // derived above.
            val pEpisodeDanmakuBindings = EpisodeDanmakuBindings(
                danmakuHostState = pDanmakuHostState,
                visibleDanmaku = pVisibleDanmaku,
                accountSession = pAccountSession,
                onAction = { action -> viewModel.onAction(action) },
                danmakuLikeUiStates = pLikeStates,
                foldCountsById = pFoldCounts,
                danmakuAdEpisode = pDanmakuAdEpisode,
                danmakuAdPlayout = pDanmakuAdPlayout
            )
            val pHasVideoStarted = episodeState.value.isPlaybackStarted
            val pIsPipSupported = episodeState.value.isPipSupported
            // Both the selected and the target episode numbers may be null here; both are passed
            // through as they are.
            val pIsEpisodeSwitchPending = isEpisodeSwitchPending(
                selectedEpisodeNum = episodeState.value.selection?.episodeNum,
                switchTargetEpisodeNum = switchTarget.value
            )
            val pIsSwitching = switching.value
            // Composable calls inside a when branch occupy that branch's slot in the composition,
            // so changing mode leaves this call and a later return to this mode starts it afresh.
            val pCurrentMembership = rememberCurrentMembership(enabled = true)
            val pLoginState = loginState.value
            // The toggle and submit lambdas read episodeState.value when invoked, not the
            // pIsDanmakuOn captured during composition, so a click acts on the latest danmaku
            // flag. With forceDanmakuOn set, the toggle always requests true, while clearing
            // always requests false regardless of it. On submit, the text is added before
            // onDanmakuSent reports it.
            NarrowNormalLayout(
                episodeState = pEpisodeState,
                contentState = contentState,
                commentState = pCommentState,
                reviewState = pReviewState,
                episodes = episodes,
                episodeKey = episodeKey,
                onAction = { action -> viewModel.onAction(action) },
                onCommentAction = { action -> commentViewModel.onAction(action) },
                onReviewAction = { action -> reviewViewModel.onAction(action) },
                player = pPlayer,
                playbackController = danmakuController,
                fastSkipLockState = fastSkipLockState,
                isDanmakuOn = pIsDanmakuOn,
                isDanmakuEnabled = pEffectiveDanmakuEnabled,
                danmakuEpisodeBindings = pEpisodeDanmakuBindings,
                onBack = onBack,
                onDanmakuToggle = {
                    onDanmakuToggle(forceDanmakuOn || !episodeState.value.isDanmakuOn)
                },
                onClearDanmaku = { onDanmakuToggle(false) },
                onRetry = { viewModel.retry() },
                onSkipCountdownClick = { viewModel.skipCountdown() },
                onSkipEndingClick = { viewModel.skipEnding() },
                onPlayerAction = onPlayerAction,
                onDanmakuSend = onDanmakuSend,
                onDanmakuSelectSwipe = onRetry,
                onVideoQualityChange = onQualityChange,
                onDanmakuDialogSubmit = { text ->
                    onAddDanmaku(text)
                    onDanmakuSent(text, episodeState.value.isDanmakuOn)
                },
                hasVideoStarted = pHasVideoStarted,
                playbackResetKey = playbackKey,
                isPipSupported = pIsPipSupported,
                isEpisodeSwitchPending = pIsEpisodeSwitchPending,
                isSwitching = pIsSwitching,
                membership = pCurrentMembership,
                showBanner = showBanner,
                loginState = pLoginState,
                vipBannerCache = vipBannerCache,
                isLandscape = isLandscape,
            )
        }

        ScreenMode.WideNormal -> {
            // Reading State.value here subscribes this function to that state, and everything
            // below is derived from episodeState as read in this composition pass.
            val pEpisodeState = episodeState.value
            val pCommentState = commentState.value
            val pReviewState = reviewState.value
            val pPlayer = playerState.value
            val pIsDanmakuOn = episodeState.value.isDanmakuOn
            // The flag handed to the layout is this combined value, while isDanmakuOn is passed
            // separately as the raw toggle state.
            val pEffectiveDanmakuEnabled = resolveTabDanmakuEnabled(
                persistedApplied = episodeState.value.danmaku.persistedApplied,
                danmakuOn = episodeState.value.isDanmakuOn,
                danmakuEnabled = danmakuEnabled
            )
            // With no selection the host state gets an empty name and episode 0, whereas
            // isEpisodeSwitchPending below receives the null episode number unchanged.
            val pEpisodeName = episodeState.value.selection?.episodeName ?: ""
            val pDanmakuHostState = viewModel.getDanmakuHostState(
                episodeName = pEpisodeName,
                episodeNum = episodeState.value.selection?.episodeNum ?: 0
            )
            val pVisibleDanmaku = episodeState.value.danmaku.getVisibleDanmakuListForUi()
            val pAccountSession = episodeState.value.danmaku.accountSession
            val pLikeStates = episodeState.value.danmaku.getDanmakuLikeUiStates()
            val pFoldCounts = episodeState.value.danmaku.getFoldCountsByIdForUi()
            val pDanmakuAdEpisode = episodeState.value.danmaku.adEpisode
            val pDanmakuAdPlayout = viewModel.danmakuAdPlayout
            val pEpisodeDanmakuBindings = EpisodeDanmakuBindings(
                danmakuHostState = pDanmakuHostState,
                visibleDanmaku = pVisibleDanmaku,
                accountSession = pAccountSession,
                onAction = { action -> viewModel.onAction(action) },
                danmakuLikeUiStates = pLikeStates,
                foldCountsById = pFoldCounts,
                danmakuAdEpisode = pDanmakuAdEpisode,
                danmakuAdPlayout = pDanmakuAdPlayout
            )
            val pHasVideoStarted = episodeState.value.isPlaybackStarted
            val pIsPipSupported = episodeState.value.isPipSupported
            val pIsEpisodeSwitchPending = isEpisodeSwitchPending(
                selectedEpisodeNum = episodeState.value.selection?.episodeNum,
                switchTargetEpisodeNum = switchTarget.value
            )
            val pIsSwitching = switching.value
            // Being inside this branch, this call is separate from the one in the narrow branch,
            // so switching between the two normal layouts starts it afresh.
            val pCurrentMembership = rememberCurrentMembership(enabled = true)
            val pLoginState = loginState.value
            // Same inputs as the narrow layout, except that retry goes through onReload, onClose
            // and onWideDanmakuSend are also passed, and isLandscape is not.
            WideNormalLayout(
                episodeState = pEpisodeState,
                contentState = contentState,
                commentState = pCommentState,
                reviewState = pReviewState,
                episodes = episodes,
                episodeKey = episodeKey,
                onReload = { viewModel.retry() },
                onAction = { action -> viewModel.onAction(action) },
                onCommentAction = { action -> commentViewModel.onAction(action) },
                onReviewAction = { action -> reviewViewModel.onAction(action) },
                player = pPlayer,
                playbackController = danmakuController,
                fastSkipLockState = fastSkipLockState,
                isDanmakuOn = pIsDanmakuOn,
                isDanmakuEnabled = pEffectiveDanmakuEnabled,
                danmakuEpisodeBindings = pEpisodeDanmakuBindings,
                onBack = onBack,
                onDanmakuToggle = {
                    onDanmakuToggle(forceDanmakuOn || !episodeState.value.isDanmakuOn)
                },
                onClearDanmaku = { onDanmakuToggle(false) },
                onSkipCountdownClick = { viewModel.skipCountdown() },
                onSkipEndingClick = { viewModel.skipEnding() },
                onPlayerAction = onPlayerAction,
                onDanmakuSend = onDanmakuSend,
                onClose = onClose,
                onDanmakuSelectSwipe = onRetry,
                onVideoQualityChange = onQualityChange,
                onWideDanmakuSend = { playbackPositionTag ->
                    onAddDanmaku(playbackPositionTag)
                    onDanmakuSent(playbackPositionTag, episodeState.value.isDanmakuOn)
                },
                hasVideoStarted = pHasVideoStarted,
                playbackResetKey = playbackKey,
                isPipSupported = pIsPipSupported,
                isEpisodeSwitchPending = pIsEpisodeSwitchPending,
                isSwitching = pIsSwitching,
                membership = pCurrentMembership,
                showBanner = showBanner,
                loginState = pLoginState,
                vipBannerCache = vipBannerCache,
            )
        }

        // This mode builds no danmaku bindings and no tab-level danmaku flag. The layout gets the
        // player pool and view model method references instead. It is the only branch that reads
        // the loading, title and subtitle states.
        ScreenMode.NarrowFull -> {
            val pPlayerPool = viewModel.playerPool
            val pPlayer = playerState.value
            // Both numbers may be null here, as in the other branches.
            val pIsEpisodeSwitchPending = isEpisodeSwitchPending(
                selectedEpisodeNum = episodeState.value.selection?.episodeNum,
                switchTargetEpisodeNum = switchTarget.value
            )
            val pIsSwitching = switching.value
            val pIsLoading = isLoadingState.value
            val pTitle = titleState.value
            val pSubtitle = subtitleState.value
            val pEpisodeState = episodeState.value
            val pCommentState = commentState.value
            val pDanmakuAdPlayout = viewModel.danmakuAdPlayout
            // onDanmakuSelectEpisode sends episodeKey together with the danmaku flag read at click
            // time, and the submit lambda adds the text before reporting it, as in the other
            // layouts.
            ShortDramaVerticalLayout(
                playerPool = pPlayerPool,
                player = pPlayer,
                isEpisodeSwitchPending = pIsEpisodeSwitchPending,
                isSwitching = pIsSwitching,
                playbackController = danmakuController,
                onVideoQualityChange = onQualityChange,
                fastSkipLockState = fastSkipLockState,
                isLoading = pIsLoading,
                playerTitle = pTitle,
                playerSubtitle = pSubtitle,
                episodeState = pEpisodeState,
                commentState = pCommentState,
                onCommentAction = { action -> commentViewModel.onAction(action) },
                danmakuAdEpisodeReference = viewModel::onDanmakuAdEpisode,
                danmakuAdPlayout = pDanmakuAdPlayout,
                onEpisodeLoadAction = { action -> viewModel.onAction(action) },
                onBack = onBack,
                onPlayerAction = onPlayerAction,
                onDanmakuSelectEpisode = {
                    onDanmakuSend(episodeKey, episodeState.value.isDanmakuOn)
                },
                onDanmakuSelectSwipe = onRetry,
                onDanmakuDialogSubmit = { playbackPositionTag ->
                    onAddDanmaku(playbackPositionTag)
                    onDanmakuSent(playbackPositionTag, episodeState.value.isDanmakuOn)
                },
                skipCountdownReference = viewModel::onSkipCountdown,
                skipEndingReference = viewModel::onSkipEnding,
            )
        }

        else -> WideFullLayout(
            isFullscreen = isFullscreen,
            state = wideFullState.value,
            dispatch = exchangeViewModel.dispatchAction,
            onToggleFullscreen = onFullscreenToggle,
            onClose = onClose,
            widthFraction = widthFraction,
            aspectRatioMode = aspectRatioMode,
            onLayoutChange = onLayoutChange,
        )
    }
}
