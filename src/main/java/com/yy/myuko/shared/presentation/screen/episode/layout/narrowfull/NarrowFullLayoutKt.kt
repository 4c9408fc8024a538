package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import com.yy.myuko.feature.videoplayer.player.MediampPlayerPool
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.feature.videoplayer.ui.sourceVideoSizeFlow
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.activePlayerCode
import com.yy.myuko.shared.presentation.screen.episode.carriedPlayerSettings
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdPlayout
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DraggablePanel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DraggablePanelState
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalDanmakuReportSheet
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalSelectEpisodeTab
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.parseMediaAspectRatio
import com.yy.myuko.shared.presentation.screen.episode.playback
import com.yy.myuko.shared.presentation.screen.episode.selection
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.danmakuLikeUiStates
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.foldCountsByIdForUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.visibleDanmakuListForUi
import com.yy.myuko.shared.presentation.screen.episode.videoDetailData
import com.yy.myuko.shared.presentation.screen.episode.widget.episodeSurfaceFreezeSupported
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberSurfaceFreezeEnabled
import org.tallator.mediamp.MediampPlayer
import org.tallator.mediamp.features.AspectRatioMode
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlin.time.TimeSource

private fun invokeOpenInput(openInput: () -> Unit) {
    openInput()
}

private fun ignoreCommentAction(action: CommentAction) = Unit

// Content of the short-drama vertical layout's BoxWithConstraints: episode/comment panels, pager and player setup.
@Composable
private fun BoxWithConstraintsScope.ShortDramaVerticalLayoutContent(
    density: Density,
    commentState: CommentState,
    currentIndex: Int,
    onCommentAction: (CommentAction) -> Unit,
    downloadModalOpenByEpisode: SnapshotStateMap<String, Boolean>,
    episodeKey: String,
    onModalLayerVisibilityChanged: (Boolean) -> Unit,
    onBack: () -> Unit,
    episodeState: EpisodeState,
    player: MediampPlayer,
    episodes: List<EpisodeUiItem>,
    playerPool: MediampPlayerPool,
    onClose: () -> Unit,
    danmakuHostFor: (String, Int) -> DanmakuRenderHost,
    onEpisodeAction: (Any?) -> Unit,
    danmakuAdPlayout: DanmakuAdPlayout,
    danmakuInputController: DanmakuInputPlaybackController,
    onFastSkipLockChanged: (Boolean) -> Unit,
    fastSkipLockState: PlayerFastSkipLockState,
    danmakuEnabled: Boolean,
    danmakuInputEnabled: Boolean,
    theaterMode: Boolean,
    title: String,
    subtitle: String,
    onOpenDetail: () -> Unit,
    onPagerScrollingChanged: (Boolean) -> Unit,
    onPagerPageChanged: (Int, Int) -> Unit,
    onSelectEpisode: (Int) -> Unit,
    onSelectSource: (String) -> Unit,
) {
    val containerWidthPx = with(density) { maxWidth.toPx() }
    val containerHeightPx = with(density) { maxHeight.toPx() }
    // The height panels may use excludes the status bar inset at the top.
    val availableHeight = containerHeightPx - WindowInsets.statusBars.getTop(density)

    // The panel-open flags and input expansion survive state restoration. The sheet height, tab
    // and pending-switch holders below are plain remember and start fresh.
    val switchPanelRequest = rememberSaveable { mutableStateOf(false) }
    val showCommentPanel = rememberSaveable { mutableStateOf(false) }
    // Re-runs on every change of commentEnabled, so an open comment panel closes when comments
    // become disabled.
    LaunchedEffect(commentState.commentEnabled) {
        closeCommentPanelWhenDisabled(commentState, showCommentPanel)
    }
    val commentInputExpanded = rememberSaveable { mutableStateOf(false) }
    val commentSheetHeight = remember { mutableStateOf(0.dp) }
    val selectedTab = remember { mutableStateOf(VerticalSelectEpisodeTab.Intro) }
    val pagerSettleTarget = remember { mutableStateOf<Int?>(null) }
    val panelEpisodeSwitchPending = remember { mutableStateOf<PanelEpisodeSwitchPending?>(null) }
    // A monotonic mark makes nowMs the milliseconds since this layout was first composed,
    // unaffected by wall-clock changes. The pending-switch checks below are timed against it.
    val layoutStartMark = remember { TimeSource.Monotonic.markNow() }
    val nowMs = remember { { layoutStartMark.elapsedNow().inWholeMilliseconds } }
    // Re-runs when either the pending switch or the current index changes, so a switch is cleared
    // once the index settles.
    LaunchedEffect(panelEpisodeSwitchPending.value, currentIndex) {
        clearSettledPanelSwitch(currentIndex, nowMs, panelEpisodeSwitchPending)
    }
    val pagerEpisodeSwitchPending = remember { mutableStateOf<PanelEpisodeSwitchPending?>(null) }
    LaunchedEffect(pagerEpisodeSwitchPending.value, currentIndex) {
        clearSettledPagerSwitch(currentIndex, nowMs, pagerEpisodeSwitchPending)
    }
    // This is recomputed on each composition using the current time, so a pending switch's target
    // is judged afresh each pass.
    val pagerSwitchIndex = panelSwitchPagerIndex(panelEpisodeSwitchPending.value, currentIndex, nowMs())

    val panelTransitioning = remember { mutableStateOf(false) }
    val panelEntryIndex = remember { mutableStateOf<Int?>(null) }
    val panelEntryTarget = remember { mutableStateOf<Int?>(null) }
    // Panel entry tracking is reset each time the episode panel request toggles.
    LaunchedEffect(switchPanelRequest.value) {
        resetPanelTracking(switchPanelRequest, panelTransitioning, panelEntryIndex, panelEntryTarget)
    }
    LaunchedEffect(panelEntryTarget.value, currentIndex, panelEpisodeSwitchPending.value, panelEntryIndex.value) {
        syncPanelEntryTarget(currentIndex, panelEntryTarget, panelEntryIndex, panelEpisodeSwitchPending)
    }

    // Resting panel height: the space below a 16:9 frame, but never less than 30% of the available height.
    val halfThreshold = (availableHeight - 9f * containerWidthPx / 16f).coerceAtLeast(0.3f * availableHeight)

    // Both panel states are recreated when the threshold or available height changes, which drops
    // any drag position they held. For example, a 1080 px wide container with 2200 px available
    // gives 2200 - 607.5 = 1592.5, above the 660 px floor.
    val panelState = remember(halfThreshold, availableHeight) { DraggablePanelState(halfThreshold, availableHeight) }
    val anchorPanelState = remember(halfThreshold, availableHeight) { DraggablePanelState(halfThreshold, availableHeight) }
    // derivedStateOf makes the effect below restart only when the expanded flag flips, not on
    // every drag frame.
    val picturePanelContentAtExpandedHeight = remember(panelState) {
        derivedStateOf { panelAtExpandedHeight(panelState) }
    }
    LaunchedEffect(picturePanelContentAtExpandedHeight.value) {
        settlePanelTransition(picturePanelContentAtExpandedHeight, panelTransitioning)
    }
    val handleBack: () -> Boolean = {
        handleVerticalBack(
            commentState,
            onCommentAction,
            anchorPanelState,
            panelState,
            showCommentPanel,
            switchPanelRequest
        )
    }
    // The open and covering flags also read switchPanelRequest, showCommentPanel and
    // panelTransitioning. Those are tracked by derivedStateOf, so only the panel states need to be
    // remember keys.
    val anyPanelOpen = remember(panelState, anchorPanelState) {
        derivedStateOf { isAnyPanelOpen(panelState, anchorPanelState, switchPanelRequest, showCommentPanel) }
    }
    val panelCoversPlayer = remember(panelState, anchorPanelState) {
        derivedStateOf {
            isPanelCoveringPlayer(panelState, anchorPanelState, switchPanelRequest, panelTransitioning, showCommentPanel)
        }
    }
    val showPagerControlsReturnGate = remember { VerticalControlsReturnGate() }
    val detailControlsDecoration = rememberVerticalDetailControlsHidden(
        panelState,
        anchorPanelState,
        showPagerControlsReturnGate,
        { panelCoversPlayer.value },
        remember { { panelTransitioning.value } }
    )
    // A missing map entry counts as closed because of the == true comparison.
    ReportEpisodeModalLayerVisibility(
        anyPanelOpen.value || downloadModalOpenByEpisode[episodeKey] == true,
        onModalLayerVisibilityChanged
    )
    // Back is intercepted only while a panel is open; otherwise it goes to the enclosing handler.
    BackHandler(anyPanelOpen.value) {
        dispatchVerticalBack(handleBack, onBack)
    }

    // The episode total falls back in order: catalog entries for the player code, then the
    // detail's totalEpisodes, then the selected episode number. For example, with no catalog,
    // totalEpisodes 24 and episode 30 selected, the count is 24 and the total below is raised to
    // 30.
    val playerCode = episodeState.selection?.playerCode ?: episodeState.activePlayerCode
    // A missing, zero or negative episode number becomes 1, so the total is never below 1.
    val fullscreenEpisodeNum = episodeState.selection?.episodeNum?.coerceAtLeast(1) ?: 1
    var catalogEpisodeCount = if (playerCode != null) {
        episodeState.currentCatalog?.getEpisodes(playerCode)?.size ?: 0
    } else {
        0
    }
    if (catalogEpisodeCount <= 0) {
        catalogEpisodeCount = if ((episodeState.videoDetailData?.totalEpisodes ?: 0) > 0) {
            episodeState.videoDetailData?.totalEpisodes ?: 1
        } else {
            fullscreenEpisodeNum
        }
    }
    val fullscreenEpisodesDetailTotal = catalogEpisodeCount.coerceAtLeast(fullscreenEpisodeNum)

    val pagerFrameHeightPx = remember { mutableIntStateOf(0) }
    val onPagerFrameHeightMeasured = remember { { heightPx: Int -> pagerFrameHeightPx.intValue = heightPx } }
    val pageProbe = remember { VerticalVideoFrameProbe() }
    val detailDefaultAspectRatio = episodeState.videoDetailData?.defaultAspectRatio
    val detailAspectRatioFloat = remember(detailDefaultAspectRatio) { parseMediaAspectRatio(detailDefaultAspectRatio) }
    // Non-positive sizes map to null, so no division by zero reaches the aspect. A player without
    // a size flow yields (0, 0) and therefore null. distinctUntilChanged keeps repeated sizes from
    // recomposing.
    val sourceAspectFlow = remember(player) {
        (player.sourceVideoSizeFlow() ?: flowOf(0 to 0))
            .map { (width, height) -> if (width > 0 && height > 0) width.toFloat() / height else null }
            .distinctUntilChanged()
    }
    val sourceAspect = sourceAspectFlow.collectAsState(initial = null)
    // The memory object outlives the keys below, so each time the detail or source aspect changes,
    // resolve runs again against the same memory.
    val frameAspectMemory = remember { VerticalFrameAspectMemory() }
    val verticalFrameAspectState = remember(detailAspectRatioFloat, sourceAspect.value) {
        frameAspectMemory.resolve(detailAspectRatioFloat, sourceAspect.value)
    }
    val stableVerticalPlayerSurfaceAspect = verticalFrameAspectState.value
    // The interval frame only receives a video aspect when the carried aspect mode is FIT; in any
    // other mode null is passed.
    val fillIntervalFrameForPlayer =
        carriedPlayerSettings(episodeState.playback).second == AspectRatioMode.FIT
    val videoFrameAspectWhenPlayerFillsInterval =
        if (fillIntervalFrameForPlayer) stableVerticalPlayerSurfaceAspect else null

    val enableSurfaceFreeze = rememberSurfaceFreezeEnabled()
    // Only plain values and holders whose identity matters are keys. panelTransitioning and
    // pagerFrameHeightPx are read through their state at call time, so the lambda stays current
    // without being rebuilt.
    val verticalHeightFormula: () -> Boolean = remember(
        pageProbe,
        panelState,
        anchorPanelState,
        detailControlsDecoration,
        containerHeightPx,
        availableHeight,
        containerWidthPx,
        enableSurfaceFreeze,
        videoFrameAspectWhenPlayerFillsInterval,
        verticalFrameAspectState
    ) {
        {
            verticalPlayerSurfaceFrozen(
                pageProbe,
                panelState,
                anchorPanelState,
                panelTransitioning,
                containerHeightPx,
                availableHeight,
                containerWidthPx,
                enableSurfaceFreeze,
                videoFrameAspectWhenPlayerFillsInterval,
                detailControlsDecoration,
                pagerFrameHeightPx,
                verticalFrameAspectState
            )
        }
    }
    val currentFrameHeight = remember(panelState, anchorPanelState) {
        { currentPanelHeightPx(panelState, anchorPanelState) }
    }
    val measuredFrameHeight = remember { { pagerFrameHeightPx.intValue } }
    val controlsHidden = remember(detailControlsDecoration) { { detailControlsDecoration.value } }
    val verticalVideoFrameModifier = Modifier
        .fillMaxWidth()
        .verticalVideoFrame(
            containerHeightPx,
            availableHeight,
            currentFrameHeight,
            measuredFrameHeight,
            controlsHidden,
            verticalHeightFormula,
            pageProbe
        )
    val upwardDragRangePx = remember(
        verticalHeightFormula,
        detailControlsDecoration,
        pageProbe,
        containerHeightPx,
        availableHeight,
        panelState,
        anchorPanelState
    ) {
        {
            verticalUpwardDragRangePx(
                verticalHeightFormula,
                pageProbe,
                containerHeightPx,
                availableHeight,
                panelState,
                anchorPanelState,
                detailControlsDecoration,
                pagerFrameHeightPx
            )
        }
    }
    val stepBackAlignmentExpectedY = remember(
        verticalHeightFormula,
        detailControlsDecoration,
        containerHeightPx,
        availableHeight,
        panelState,
        anchorPanelState,
        pageProbe
    ) {
        {
            verticalStepBackAlignmentExpectedTopYPx(
                verticalHeightFormula,
                containerHeightPx,
                availableHeight,
                panelState,
                anchorPanelState,
                pageProbe,
                detailControlsDecoration,
                pagerFrameHeightPx
            )
        }
    }
    // A single-slot array holds the latest step-back lambda. The SideEffect below writes into it
    // after every committed composition, so surfaceFreezeAspect, which is keyed on the array and
    // not on the lambda, always reads the current one without being rebuilt.
    val alignPanelExpectedY = remember { arrayOf(stepBackAlignmentExpectedY) }
    SideEffect {
        alignPanelExpectedY[0] = stepBackAlignmentExpectedY
    }
    val surfaceFreezeAspect: ((Float, Float) -> Float)? =
        remember(videoFrameAspectWhenPlayerFillsInterval, alignPanelExpectedY) {
            // When surface freeze is unsupported, null is passed and no freeze aspect is computed.
            if (episodeSurfaceFreezeSupported) {
                { width: Float, height: Float ->
                    resolveSurfaceFreeze(videoFrameAspectWhenPlayerFillsInterval, alignPanelExpectedY, width, height)
                }
            } else {
                null
            }
        }
    val applyVerticalFrameHeight = remember(pageProbe) {
        { heightPx: Int -> reportMeasuredViewportHeight(pageProbe, heightPx) }
    }
    // Only geometry and panel identity restart this effect. The remaining arguments are holders it
    // reads as they change.
    LaunchedEffect(panelState, anchorPanelState, containerHeightPx, availableHeight) {
        syncVerticalFrameLayout(
            panelState,
            anchorPanelState,
            panelCoversPlayer,
            panelTransitioning,
            detailControlsDecoration,
            containerHeightPx,
            availableHeight,
            pageProbe,
            pagerFrameHeightPx,
            fullscreenEpisodeNum
        )
    }

    // With zero or one episode no pager is built. getOrNull covers an empty list or an
    // out-of-range index. A null item falls back to the shared player and to a danmaku host for an
    // empty name and episode 0.
    if (episodes.size <= 1) {
        val item = episodes.getOrNull(currentIndex)
        val episodeTag = item?.let { EpisodeViewModel.episodeTag(it.episodeName, it.episodeNum) }
        val hasEpisodeTag = episodeTag != null
        // The retry counter resets to 0 whenever the episode tag changes. Reading intValue here
        // means an increment from the retry button recomposes and passes the new value to
        // rememberPagePlayer.
        val retryKey = remember(episodeTag) { mutableIntStateOf(0) }
        val pagePlayer = if (episodeTag != null) {
            rememberPagePlayer(playerPool, episodeTag, episodeState.activePlayerCode, player, retryKey.intValue)
        } else {
            player
        }
        // This is only true when a tag exists and the pool already holds a loaded playable for it.
        val pagePlayableLoaded = episodeTag != null && playerPool.getLoadedPlayable(episodeTag) != null
        LaunchedEffect(episodeTag, hasEpisodeTag, pagePlayer, player) {
            syncSinglePagePlayer(episodeTag, hasEpisodeTag, pagePlayer, player)
        }
        if (pagePlayer == null) {
            PagePlayerUnavailable({ retryKey.intValue++ }, onClose)
        } else {
            val host = danmakuHostFor(item?.episodeName ?: "", item?.episodeNum ?: 0)
            val danmakuBindings = EpisodeDanmakuBindings(
                host,
                episodeState.danmaku.visibleDanmakuListForUi,
                episodeState.danmaku.accountSession,
                onEpisodeAction,
                episodeState.danmaku.danmakuLikeUiStates,
                episodeState.danmaku.foldCountsByIdForUi,
                episodeState.danmaku.adEpisode,
                danmakuAdPlayout
            )
            VerticalPlayerContent(
                pagePlayer,
                danmakuInputController,
                onFastSkipLockChanged,
                fastSkipLockState,
                episodeState,
                danmakuEnabled,
                danmakuInputEnabled,
                danmakuBindings,
                onEpisodeAction,
                onBack,
                theaterMode,
                title,
                subtitle,
                false,
                false,
                false,
                pagePlayableLoaded,
                item,
                !detailControlsDecoration.value,
                commentState.totalCount,
                handleBack,
                { tab: VerticalSelectEpisodeTab ->
                    selectedTab.value = tab
                    // The tab is set before the panel opens, so the panel first appears on the
                    // chosen tab.
                    switchPanelRequest.value = true
                },
                { showCommentPanel.value = true },
                commentState.commentEnabled,
                onOpenDetail,
                onClose,
                { open: Boolean ->
                    if (episodeTag != null) {
                        // Download modal state is recorded per episode tag. Without a tag nothing
                        // is stored, so the modal never counts as open.
                        downloadModalOpenByEpisode[episodeTag] = open
                    }
                },
                null,
                onPagerFrameHeightMeasured,
                upwardDragRangePx,
                surfaceFreezeAspect,
                stepBackAlignmentExpectedY,
                applyVerticalFrameHeight,
                verticalVideoFrameModifier
            )
        }
    } else {
        // The initial page is used only when the state is first created. Later index changes reach
        // the pager through the sync effect and the request below.
        val pagerState = rememberPagerState(currentIndex) { episodes.size }
        val coroutineScope = rememberCoroutineScope()
        val holdPagerSync: (Int) -> Boolean = { page ->
            shouldHoldPagerSync(panelState, pagerSettleTarget, switchPanelRequest, page)
        }
        val onPagerEpisodeSelected: (Int) -> Unit = { page ->
            selectPagerEpisode(episodes, currentIndex, nowMs, onEpisodeAction, pagerEpisodeSwitchPending, page)
        }
        val pagerSyncing = VerticalPagerEpisodeSyncEffect(
            pagerState,
            pagerSwitchIndex,
            holdPagerSync,
            onPagerEpisodeSelected
        )
        // Follow a pending panel switch without interrupting a user scroll.
        if (pagerSwitchIndex != currentIndex &&
            pagerSwitchIndex in episodes.indices &&
            pagerState.currentPage != pagerSwitchIndex &&
            !pagerState.isScrollInProgress
        ) {
            // This runs during composition. The guards stop repeat requests once the pager reaches
            // the target, and they leave a user drag alone.
            pagerState.requestScrollToPage(pagerSwitchIndex)
        }
        // Wrapping the callbacks in updated state lets the effects below, keyed only on the pager,
        // call the latest callbacks without restarting.
        val latestOnPagerScrollingChanged = rememberUpdatedState(onPagerScrollingChanged)
        val latestOnPagerPageChanged = rememberUpdatedState(onPagerPageChanged)
        DisposableEffect(pagerState) {
            bindPagerCallbacks(latestOnPagerScrollingChanged, latestOnPagerPageChanged, this)
        }
        LaunchedEffect(pagerState) {
            observePagerScrolling(pagerState, latestOnPagerScrollingChanged)
        }
        // Keying on episodes restarts page observation when the list changes, so page numbers map
        // to the current list.
        LaunchedEffect(pagerState, episodes) {
            observePagerPages(pagerState, episodes, latestOnPagerPageChanged)
        }
        VerticalPager(
            state = pagerState,
            modifier = verticalVideoFrameModifier,
            beyondViewportPageCount = if (episodeState.isPreloadEnabled) 1 else 0,
            userScrollEnabled = !panelCoversPlayer.value && !pagerSyncing,
        ) { page ->
            ShortDramaPagerPage(
                episodes,
                currentIndex,
                episodeState,
                playerPool,
                player,
                pagerSwitchIndex,
                onClose,
                danmakuHostFor,
                onEpisodeAction,
                danmakuAdPlayout,
                pagerState,
                nowMs,
                commentState,
                danmakuInputController,
                onFastSkipLockChanged,
                fastSkipLockState,
                danmakuEnabled,
                danmakuInputEnabled,
                onBack,
                theaterMode,
                title,
                subtitle,
                handleBack,
                switchPanelRequest,
                showCommentPanel,
                onOpenDetail,
                coroutineScope,
                pagerSyncing,
                onPagerFrameHeightMeasured,
                upwardDragRangePx,
                surfaceFreezeAspect,
                stepBackAlignmentExpectedY,
                applyVerticalFrameHeight,
                pagerEpisodeSwitchPending,
                panelEntryTarget,
                detailControlsDecoration,
                selectedTab,
                downloadModalOpenByEpisode,
                page
            )
        }
    }

    // Panel content receives a State whose value is replaced on every composition, so a selection
    // made from the panel uses the current index and list.
    val syncPanelSelection = rememberUpdatedState {
        syncPanelSelectionToPager(
            episodes,
            currentIndex,
            nowMs,
            onEpisodeAction,
            panelTransitioning,
            panelEntryIndex,
            pagerSettleTarget,
            panelEpisodeSwitchPending
        )
    }

    // Episode selector panel.
    DraggablePanel(
        switchPanelRequest.value,
        panelState,
        { switchPanelRequest.value = false },
        MyukoTheme.colorScheme.bgColorSecondaryPage.compositeOver(MyukoTheme.colorScheme.bgColorPage),
        onBackPressed = handleBack,
    ) { requestPanelHeight, contentModifier ->
        EpisodePanelContent(
            episodes,
            fullscreenEpisodeNum,
            episodeState,
            fullscreenEpisodesDetailTotal,
            onSelectEpisode,
            currentIndex,
            syncPanelSelection,
            onSelectSource,
            density,
            showPagerControlsReturnGate,
            panelEntryIndex,
            panelTransitioning,
            panelEntryTarget,
            selectedTab,
            panelState,
            requestPanelHeight,
            contentModifier
        )
    }

    // Comment panel.
    DraggablePanel(
        showCommentPanel.value,
        anchorPanelState,
        { dismissCommentPanel(onCommentAction, showCommentPanel) },
        MyukoTheme.colorScheme.bgColorSecondaryPage.compositeOver(MyukoTheme.colorScheme.bgColorPage),
        Modifier,
        false,
        false,
        onBackPressed = handleBack,
    ) { requestPanelHeight, contentModifier ->
        CommentPanelContent(
            commentState,
            onCommentAction,
            showCommentPanel,
            commentSheetHeight,
            requestPanelHeight,
            contentModifier
        )
    }

    // Later children of this BoxWithConstraints draw above earlier ones, so the comment input
    // layer, input bar and report sheet sit over the panels and the player.
    FullScreenCommentInputLayer(
        showCommentPanel.value && commentState.isInputVisible,
        commentState.replyTargetContext,
        commentInputExpanded.value,
        { expanded: Boolean -> commentInputExpanded.value = expanded },
        onCommentAction,
        commentState.drafts,
        commentState.postingDraftKeys
    )

    // The input bar appears only while the comment panel is open, the full input is hidden and no
    // comment is being reported. It slides in and out by its own full height.
    AnimatedVisibility(
        visible = showCommentPanel.value && !commentState.isInputVisible && commentState.reportTargetComment == null,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = fadeIn() + slideInVertically { fullHeight -> fullHeight },
        exit = fadeOut() + slideOutVertically { fullHeight -> fullHeight },
    ) {
        CommentInputBarContent(onCommentAction, commentState, commentSheetHeight)
    }

    VerticalDanmakuReportSheet(episodeState.danmakuReport, onEpisodeAction)
}
