package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuOutsideDismiss
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
import com.yy.myuko.shared.presentation.navigation.navigateToSkinStore
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentViewModel
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSkinOption
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSkinPurchaseHost
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.component.RenderModePromptTipEffect
import com.yy.myuko.shared.presentation.screen.episode.component.RenderModeSwitchFailedTipEffect
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuSkinStoreRouter
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewViewModel
import com.yy.myuko.shared.presentation.screen.episode.season.EpisodeSeasonsHost
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContentState
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeRoutePreview
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeVideoHost
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeBackdropVisibility
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeContainerTransforming
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeSharedMoveAnimated
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberSurfaceFreezeEnabled
import com.yy.myuko.shared.presentation.screen.skinstore.skinStoreEntryEnabled
import org.tallator.mediamp.MediampPlayer
import org.tallator.mediamp.features.AspectRatioMode

private fun episodeNoOp() {
}

private fun episodeIgnoreText(text: String) {
}

private fun fullscreenRequestTick(state: MutableIntState): Int {
    return state.intValue
}

private fun setFullscreenRequestTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun canRequestFullscreen(predicate: State<(Boolean) -> Boolean>, wide: Boolean): Boolean {
    // The predicate is read from the State at call time, so the latest lambda decides.
    return predicate.value(wide)
}

private fun requestFullscreen(viewModel: EpisodeViewModel, wide: Boolean) {
    viewModel.invoke(EpisodeAction.SetFullscreen(wide, true))
}

private fun bumpFullscreenRequestTick(state: MutableIntState) {
    // Each call stores a new value, so anything keyed on the tick sees a change even when the same
    // request repeats. Past Int.MAX_VALUE the value wraps to Int.MIN_VALUE, which is still a
    // change.
    setFullscreenRequestTick(state, fullscreenRequestTick(state) + 1)
}

private fun onFullscreenToggle(
    requestFullscreen: (Boolean) -> Unit,
    queue: FullscreenRequestQueue,
    viewModel: EpisodeViewModel,
    episodeState: State<EpisodeState>,
    enabled: Boolean,
) {
    // Enabling goes through the requestFullscreen callback with the wide flag read at call time.
    // Disabling skips that callback and invokes the view model directly.
    if (enabled) {
        requestFullscreen(episodeStateOf(episodeState).screenMode.isWide)
    } else {
        // Leaving fullscreen drops any queued request first
        queue.cancel()
        viewModel.invoke(EpisodeAction.SetFullscreen(episodeStateOf(episodeState).screenMode.isWide, false))
    }
}

private fun resetFullscreenPrompt(flagState: MutableState<Boolean>, textState: MutableState<String?>) {
    // Clears both the flag and the text so no stale prompt text is left behind after a reset.
    episodeLambdaSetFullscreenFlag(flagState, false)
    episodeLambdaSetText(textState, null)
}

private fun invokeUnlessBlocked(blocked: Boolean, action: () -> Unit) {
    if (!blocked) {
        action()
    }
}

private fun onEpisodeBackPressed(
    gate: EpisodeBackGate,
    showExchange: Boolean,
    onDismissExchange: () -> Unit,
    locked: Boolean,
    episodeState: State<EpisodeState>,
    viewModel: EpisodeViewModel,
) {
    // The report flags are read inside the callback from the State, so they reflect the state at
    // the moment back is handled, not when this handler was set up.
    gate.onBack {
        val reportVisible = episodeStateOf(episodeState).danmakuReport.isVisible
        val reportSubmitting = episodeStateOf(episodeState).danmakuReport.isSubmitting
        handleEpisodeBack(
            showExchange,
            onDismissExchange,
            { viewModel.invoke(EpisodeAction.PressBack) },
            locked,
            reportVisible,
            reportSubmitting,
            { viewModel.invoke(EpisodeAction.DismissDanmakuReport) },
        )
    }
}

internal fun intStateValue(state: MutableState<Int>): Int {
    return state.value
}

internal fun setIntStateValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun playerOf(state: State<MediampPlayer>): MediampPlayer {
    return state.value
}

private fun cancelDeleteComment(viewModel: CommentViewModel) {
    viewModel.dispatchAction.invoke(CommentAction.CancelDeleteComment)
}

private fun confirmDeleteComment(commentId: String?, viewModel: CommentViewModel) {
    // A null id dispatches nothing, not even a cancel, so the pending delete state is left as it
    // was.
    if (commentId != null) {
        viewModel.dispatchAction.invoke(CommentAction.DeleteComment(commentId))
    }
}

private fun dismissDialog(state: MutableState<Boolean>) {
    episodeLambdaSetDialogFlag(state, false)
}

private fun dismissDialogThen(action: () -> Unit, state: MutableState<Boolean>) {
    // The dialog flag is cleared before the action runs, so the action already sees the dialog
    // closed. If the action sets the flag again, the dialog stays open.
    episodeLambdaSetDialogFlag(state, false)
    action()
}

private fun skinOptionsOf(state: State<List<DanmakuSkinOption>?>): List<DanmakuSkinOption>? {
    return state.value
}

private fun selectedSkinOptionOf(state: MutableState<DanmakuSkinOption?>): DanmakuSkinOption? {
    return state.value
}

private fun setSelectedSkinOption(state: MutableState<DanmakuSkinOption?>, option: DanmakuSkinOption?) {
    state.value = option
}

private fun selectSkinOption(state: MutableState<DanmakuSkinOption?>, option: DanmakuSkinOption) {
    setSelectedSkinOption(state, option)
}

internal fun optionalIntValue(state: State<Int?>): Int? {
    return state.value
}

@Composable
private fun episodeScreenContent(
    viewModel: EpisodeViewModel,
    onExchangeRequest: () -> Unit,
    runNavigation: (() -> Unit) -> Unit,
    navigator: MyukoNavigator,
    screenMode: ScreenMode,
    videoEnabled: Boolean,
    transitionKey: String,
    skinOptionsState: State<List<DanmakuSkinOption>?>,
    selectedSkinState: MutableState<DanmakuSkinOption?>,
    playerState: State<MediampPlayer>,
    episodeState: State<EpisodeState>,
    danmakuInputController: DanmakuInputPlaybackController,
    onDanmakuInputChange: Function1<*, *>,
    playbackPauseController: PlaybackPauseController,
    castOccupancy: CastOccupancy,
    seasonsHost: EpisodeSeasonsHost,
    routePreview: EpisodeRoutePreview,
    previewState: State<*>,
    fastSkipLockState: PlayerFastSkipLockState,
    hostTag: String,
    onHostEvent: Function1<*, *>,
    onPreviewEvent: Function1<*, *>,
    onPreviewOpen: () -> Unit,
    onPreviewClose: () -> Unit,
    danmakuMenuState: State<*>,
    danmakuMenuOutsideDismiss: DanmakuMenuOutsideDismiss,
    routeKey: String,
    menuVisible: Boolean,
    progressVisible: Boolean,
    menuPanelState: MutableState<*>,
    inputTextState: MutableState<*>,
    exchangeViewModel: ExchangeViewModel,
    exchangeVisible: Boolean,
    contentState: EpisodeContentState,
    seasonItems: List<*>,
    searchText: String,
    reviewVisible: Boolean,
    watchAdVipBannerDecisionCache: WatchAdVipBannerDecisionCache,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    priorityNextEpisodePlay: Boolean,
    onSeasonSelected: Function1<*, *>,
    onSeekBy: Function2<*, *, *>,
    onSeekTo: Function2<*, *, *>,
    surfaceFreezeRequested: Boolean,
    autoCastClosing: Boolean,
    onRetry: () -> Unit,
    playbackSpeed: Float?,
    aspectRatioMode: AspectRatioMode,
    castState: State<*>,
    subtitleFailureState: State<*>,
    runtimeCacheState: State<*>,
    castCooldownState: State<*>,
    castOccupiedState: State<*>,
    episodeListMatchState: State<*>,
    chipSeekState: State<*>,
    menuPanelVisibleState: State<*>,
    bottomProgressState: State<*>,
    fullscreenInputState: State<*>,
) {
    RenderModeSwitchFailedTipEffect(viewModel.playerTips)
    RenderModePromptTipEffect(viewModel.playerTips)
    // The purchase host is composed only while options are non-null and non-empty. When it leaves
    // composition, its remembered callbacks are dropped with it.
    if (!skinOptionsOf(skinOptionsState).isNullOrEmpty()) {
        val selectedOption = selectedSkinOptionOf(selectedSkinState)
        // Remembered per view model so the purchase host gets the same function reference across
        // recompositions.
        val purchaseSkin = remember(viewModel) { viewModel::purchaseDanmakuSkin }
        DanmakuSkinPurchaseHost(
            selectedOption,
            remember { { setSelectedSkinOption(selectedSkinState, null) } },
            onExchangeRequest,
            remember(runNavigation, navigator) {
                {
                    // The skin store flag is checked when the callback runs, not when it is
                    // composed. If it is off, the callback does nothing.
                    if (skinStoreEntryEnabled()) {
                        // Navigation is handed to runNavigation rather than called on the
                        // navigator directly.
                        runNavigation { navigator.navigateToSkinStore(danmakuSkinStoreRouter()) }
                    }
                }
            },
            remember(viewModel) {
                { levelIds: List<*> -> viewModel.invoke(EpisodeAction.OpenMemberGuideForBenefit(levelIds)) }
            },
            purchaseSkin,
        )
    }
    val relayPlayers by viewModel.qualityRelayPlayers.collectAsStateWithLifecycle()
    val bindHostMount by viewModel.bindHostMountState.collectAsStateWithLifecycle()
    val mountedPlayers = bindHostMount.players
    val generation = bindHostMount.generation
    // Keyed on generation, so onBindHostMounted runs once per new generation value and is not
    // called again on recomposition while the generation stays the same.
    LaunchedEffect(generation) {
        viewModel.onBindHostMounted(generation)
    }
    // Relay players first, then any players mounted by the bind host
    val hostPlayers = remember(relayPlayers, mountedPlayers) {
        // distinct() keeps the first occurrence, so a player in both lists stays at its relay
        // position: relay [a, b] plus mounted [b, c] gives [a, b, c]. With no mounted players the
        // relay list is passed as is, without deduplication.
        if (mountedPlayers.isEmpty()) relayPlayers else (relayPlayers + mountedPlayers).distinct()
    }
    val sharedMoveAnimated = rememberEpisodeSharedMoveAnimated()
    LaunchedEffect(screenMode, sharedMoveAnimated) {
    }
    EpisodeVideoHost(
        playerOf(playerState),
        screenMode,
        if (screenMode == ScreenMode.WideFull) screenMode else episodeStateOf(episodeState).screenMode,
        videoEnabled,
        hostPlayers,
        rememberEpisodeBackdropVisibility(transitionKey),
        rememberEpisodeContainerTransforming(transitionKey),
        rememberSurfaceFreezeEnabled(),
        sharedMoveAnimated,
    ) {
        episodeScreenBody(
            danmakuInputController,
            onDanmakuInputChange,
            videoEnabled,
            playbackPauseController,
            viewModel,
            castOccupancy,
            seasonsHost,
            routePreview,
            previewState,
            fastSkipLockState,
            hostTag,
            onHostEvent,
            onPreviewEvent,
            onPreviewOpen,
            onPreviewClose,
            episodeState,
            danmakuMenuState,
            danmakuMenuOutsideDismiss,
            routeKey,
            screenMode,
            menuVisible,
            progressVisible,
            menuPanelState,
            inputTextState,
            onExchangeRequest,
            exchangeViewModel,
            exchangeVisible,
            contentState,
            seasonItems,
            searchText,
            reviewVisible,
            watchAdVipBannerDecisionCache,
            commentViewModel,
            reviewViewModel,
            priorityNextEpisodePlay,
            onSeasonSelected,
            onSeekBy,
            runNavigation,
            onSeekTo,
            surfaceFreezeRequested,
            autoCastClosing,
            onRetry,
            playbackSpeed,
            aspectRatioMode,
            castState,
            subtitleFailureState,
            playerState,
            runtimeCacheState,
            castCooldownState,
            castOccupiedState,
            episodeListMatchState,
            chipSeekState,
            menuPanelVisibleState,
            bottomProgressState,
            fullscreenInputState,
        )
    }
}
