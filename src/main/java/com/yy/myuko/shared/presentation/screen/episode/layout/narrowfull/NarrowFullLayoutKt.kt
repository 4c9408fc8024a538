package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import com.yy.myuko.feature.videoplayer.ui.VideoPlayer
import com.yy.myuko.feature.videoplayer.ui.vertical.VerticalDraggableProgressBar
import com.yy.myuko.feature.videoplayer.ui.vertical.VerticalTopBar
import com.yy.myuko.feature.videoplayer.ui.vertical.VerticalVideoScaffold
import com.yy.myuko.shared.presentation.screen.episode.LocalCastOccupancy
import com.yy.myuko.shared.presentation.screen.episode.castDisplayEpisodeNum
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuRenderLayer
import com.yy.myuko.shared.presentation.screen.episode.favoriteState
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalCommentPanelContent
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalSelectEpisodePanelContent
import com.yy.myuko.shared.presentation.screen.episode.likeState
import com.yy.myuko.shared.presentation.screen.episode.recommendations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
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
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag
import com.yy.myuko.feature.videoplayer.player.MediampPlayerPool
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.feature.videoplayer.ui.sourceVideoSizeFlow
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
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
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.panelAtExpandedHeight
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
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.features.AspectRatioMode
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlin.time.TimeSource

private fun invokeOpenInput(openInput: () -> Unit) {
    openInput()
}

private fun ignoreCommentAction(action: CommentAction) = Unit

// Content of the short-drama vertical layout's BoxWithConstraints: episode/comment panels, pager and player setup.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun BoxWithConstraintsScope.ShortDramaVerticalLayoutContent(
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
    onFeedback: () -> Unit,
    danmakuHostFor: (String, Int) -> DanmakuRenderHost,
    onEpisodeAction: (EpisodeAction) -> Unit,
    danmakuAdPlayout: DanmakuAdPlayout?,
    danmakuInputController: DanmakuInputPlaybackController,
    onOpenInput: (() -> Unit) -> Unit,
    fastSkipLockState: PlayerFastSkipLockState,
    danmakuEnabled: Boolean,
    danmakuInputEnabled: Boolean,
    theaterMode: Boolean,
    title: String?,
    subtitle: String?,
    onOpenDetail: () -> Unit,
    onPagerScrollingChanged: (Boolean) -> Unit,
    onPagerPageChanged: (Set<String>, Float) -> Unit,
    onTagClick: (String) -> Unit,
    onFilmClick: (String) -> Unit,
) {
    // Pixel sizes come from the BoxWithConstraints bounds; availableHeight removes only the status
    // bar's top inset, so the navigation bar area still counts as available.
    val containerWidthPx = with(density) { maxWidth.toPx() }
    val containerHeightPx = with(density) { maxHeight.toPx() }
    val availableHeight = containerHeightPx - WindowInsets.statusBars.getTop(density)

    // Open flag of the episode selector panel, despite its name; rememberSaveable keeps it, and
    // the comment panel flag below, across configuration changes.
    val switchPanelRequest = rememberSaveable { mutableStateOf(false) }
    val showCommentPanel = rememberSaveable { mutableStateOf(false) }
    // Re-checked whenever commenting is switched on or off: switching it off force-closes the
    // comment panel, switching it on leaves the panel as it was.
    LaunchedEffect(commentState.commentEnabled) {
        closeCommentPanelWhenDisabled(commentState, showCommentPanel)
    }
    // Expanded flag of the full-screen comment input; only the input layer's own callback changes
    // it.
    val commentInputExpanded = rememberSaveable { mutableStateOf(false) }
    // Height of the comment input placeholder bar, written by CommentInputBarContent's size
    // callback and read by CommentPanelContent as the room to leave below the list.
    val commentSheetHeight = remember { mutableStateOf(0.dp) }
    // Tab the episode panel shows; every opener sets it before raising the open flag.
    val selectedTab = remember { mutableStateOf(VerticalSelectEpisodeTab.Intro) }
    // Page index a panel pick asked the pager to settle on; shouldHoldPagerSync reads and clears
    // it in one step.
    val pagerSettleTarget = remember { mutableStateOf<Int?>(null) }
    // Switch started from the panel, with its target index, the index it left and its start time;
    // it drives pagerSwitchIndex until cleared.
    val panelEpisodeSwitchPending = remember { mutableStateOf<PanelEpisodeSwitchPending?>(null) }
    // Monotonic start point of this layout; nowMs gives milliseconds since it, so switch timeouts
    // never depend on the wall clock.
    val layoutStartMark = remember { TimeSource.Monotonic.markNow() }
    val nowMs = remember { { layoutStartMark.elapsedNow().inWholeMilliseconds } }
    // Restarted on every change of the pending switch or of the current index, so a running wait
    // is cancelled and recomputed from the switch's own start time.
    LaunchedEffect(panelEpisodeSwitchPending.value, currentIndex) {
        clearSettledPanelSwitch(currentIndex, nowMs, panelEpisodeSwitchPending)
    }
    // Switch started by a swipe; kept apart from the panel switch so that clearing one kind never
    // drops the other.
    val pagerEpisodeSwitchPending = remember { mutableStateOf<PanelEpisodeSwitchPending?>(null) }
    LaunchedEffect(pagerEpisodeSwitchPending.value, currentIndex) {
        clearSettledPagerSwitch(currentIndex, nowMs, pagerEpisodeSwitchPending)
    }
    // Example: a panel switch to index 5 starts at 1000 ms; at 2000 ms the pager shows 5 even
    // while currentIndex is still 3, and at 2600 ms it falls back to 3. nowMs() is not a snapshot
    // read, so the fallback shows once clearSettledPanelSwitch nulls the pending value and this
    // recomposes.
    val pagerSwitchIndex = panelSwitchPagerIndex(panelEpisodeSwitchPending.value, currentIndex, nowMs())

    // True from a panel pick until the panel is back at expanded height, or until the panel is
    // opened or closed again; while true the episode panel does not count as covering the player.
    val panelTransitioning = remember { mutableStateOf(false) }
    // Index picked in the episode panel, null when the picked episode is not in the list;
    // syncPanelSelectionToPager consumes it.
    val panelEntryIndex = remember { mutableStateOf<Int?>(null) }
    // Index that was playing when another listed episode was picked; that page keeps its video
    // mounted until the switch lands.
    val panelEntryTarget = remember { mutableStateOf<Int?>(null) }
    // Runs on first composition and on every open or close of the episode panel, wiping out any
    // half-finished pick.
    LaunchedEffect(switchPanelRequest.value) {
        resetPanelTracking(switchPanelRequest, panelTransitioning, panelEntryIndex, panelEntryTarget)
    }
    // Keyed on everything syncPanelEntryTarget reads, so it re-checks whenever the pick, the index
    // or the pending switch moves.
    LaunchedEffect(panelEntryTarget.value, currentIndex, panelEpisodeSwitchPending.value, panelEntryIndex.value) {
        syncPanelEntryTarget(currentIndex, panelEntryTarget, panelEntryIndex, panelEpisodeSwitchPending)
    }

    // Resting panel height: the space below a 16:9 frame, but never less than 30% of the available height.
    val halfThreshold = (availableHeight - 9f * containerWidthPx / 16f).coerceAtLeast(0.3f * availableHeight)

    // Example for the resting height: width 1080 px with 2200 px available gives 2200 − 607.5 =
    // 1592.5 px, while width 2000 px with 1000 px available gives −125, so the 300 px floor wins.
    // A change of either input creates a fresh panel state and drops whatever drag or open
    // position the old one held.
    val panelState = remember(halfThreshold, availableHeight) { DraggablePanelState(halfThreshold, availableHeight) }
    // Separate state for the comment panel, built from the same two heights as the episode
    // panel's.
    val anchorPanelState = remember(halfThreshold, availableHeight) { DraggablePanelState(halfThreshold, availableHeight) }
    // Derived per panel state so that the effect below restarts only when the Boolean result
    // flips, not on every drag frame.
    val picturePanelContentAtExpandedHeight = remember(panelState) {
        derivedStateOf { panelAtExpandedHeight(panelState) }
    }
    // Ends the pick transition as soon as the episode panel reports it is back at expanded height.
    LaunchedEffect(picturePanelContentAtExpandedHeight.value) {
        settlePanelTransition(picturePanelContentAtExpandedHeight, panelTransitioning)
    }
    // Argument order gives the comment panel as anchorPanelState with flag showCommentPanel, and
    // the episode panel as panelState with flag switchPanelRequest.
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
    // True while either flag is set or either panel state reports visible; it gates the back
    // handler and the modal layer report.
    val anyPanelOpen = remember(panelState, anchorPanelState) {
        derivedStateOf { isAnyPanelOpen(panelState, anchorPanelState, switchPanelRequest, showCommentPanel) }
    }
    // Drives the pager's scroll lock and is one input of the frame layout sync below.
    val panelCoversPlayer = remember(panelState, anchorPanelState) {
        derivedStateOf {
            isPanelCoveringPlayer(panelState, anchorPanelState, switchPanelRequest, panelTransitioning, showCommentPanel)
        }
    }
    // One gate for the whole layout; it is handed both to the controls-hidden state and to the
    // episode panel, which calls skipPending on it for each pick.
    val showPagerControlsReturnGate = remember { VerticalControlsReturnGate() }
    // Read as "controls hidden": its negation is each page's controls-visible flag, and it decides
    // whether the measured control bar height counts in the frame and pin calculations.
    val detailControlsDecoration = rememberVerticalDetailControlsHidden(
        panelState,
        anchorPanelState,
        showPagerControlsReturnGate,
        { panelCoversPlayer.value },
        remember { { panelTransitioning.value } }
    )
    // A modal layer is reported while a panel is open or this episode key's download modal is
    // open; a missing map entry reads as null and so counts as closed.
    ReportEpisodeModalLayerVisibility(
        anyPanelOpen.value || downloadModalOpenByEpisode[episodeKey] == true,
        onModalLayerVisibilityChanged
    )
    // Enabled only while a panel is open, so with everything closed the system back is not
    // intercepted here at all.
    BackHandler(anyPanelOpen.value) {
        dispatchVerticalBack(handleBack, onBack)
    }

    // Player code of the selection, else the active one; with neither, the catalog is not asked.
    val playerCode = episodeState.selection?.playerCode ?: episodeState.activePlayerCode
    // Selected episode number clamped to at least 1; 1 when nothing is selected.
    val fullscreenEpisodeNum = episodeState.selection?.episodeNum?.coerceAtLeast(1) ?: 1
    // Episode count from the catalog for this player code; 0 when there is no code, no catalog or
    // no list for the code.
    var catalogEpisodeCount = if (playerCode != null) {
        episodeState.currentCatalog?.getEpisodes(playerCode)?.size ?: 0
    } else {
        0
    }
    // Fallbacks when the catalog gives nothing: the detail's total episodes when positive, else
    // the current episode number.
    if (catalogEpisodeCount <= 0) {
        catalogEpisodeCount = if ((episodeState.videoDetailData?.totalEpisodes ?: 0) > 0) {
            episodeState.videoDetailData?.totalEpisodes ?: 1
        } else {
            fullscreenEpisodeNum
        }
    }
    // The total never falls below the episode being watched. Example: catalog 20 with episode 25
    // gives 25; an empty catalog, no detail total and episode 7 give 7.
    val fullscreenEpisodesDetailTotal = catalogEpisodeCount.coerceAtLeast(fullscreenEpisodeNum)

    // Measured height in pixels of the bottom control bar, 0 until first measured; every page's
    // size callback writes it.
    val pagerFrameHeightPx = remember { mutableIntStateOf(0) }
    val onPagerFrameHeightMeasured = remember { { heightPx: Int -> pagerFrameHeightPx.intValue = heightPx } }
    // One probe shared by the frame modifier, the pin, slot and scale calculations, and the
    // viewport height every page reports.
    val pageProbe = remember { VerticalVideoFrameProbe() }
    val detailDefaultAspectRatio = episodeState.videoDetailData?.defaultAspectRatio
    // Parsed again only when the server's aspect string changes; the result may be null.
    val detailAspectRatioFloat = remember(detailDefaultAspectRatio) { parseMediaAspectRatio(detailDefaultAspectRatio) }
    // Player's own aspect as width over height, null while either side is 0 or when the player has
    // no size flow. Example: 1080×1920 gives 0.5625 and 0×0 gives null; distinctUntilChanged keeps
    // repeated sizes from recomposing.
    val sourceAspectFlow = remember(player) {
        (player.sourceVideoSizeFlow() ?: flowOf(0 to 0))
            .map { (width, height) -> if (width > 0 && height > 0) width.toFloat() / height else null }
            .distinctUntilChanged()
    }
    val sourceAspect = sourceAspectFlow.collectAsState(initial = null)
    // Outlives each resolve call, so an aspect seen once keeps serving after the player reports
    // 0×0 again.
    val frameAspectMemory = remember { VerticalFrameAspectMemory() }
    // Resolved again only when the server or player aspect changes.
    val verticalFrameAspectState = remember(detailAspectRatioFloat, sourceAspect.value) {
        frameAspectMemory.resolve(detailAspectRatioFloat, sourceAspect.value)
    }
    val stableVerticalPlayerSurfaceAspect = verticalFrameAspectState.value
    // Only in FIT mode does the frame aspect reach the pin and scale calculations below; in any
    // other mode they get null.
    val fillIntervalFrameForPlayer =
        carriedPlayerSettings(episodeState.playback).second == AspectRatioMode.FIT
    val videoFrameAspectWhenPlayerFillsInterval =
        if (fillIntervalFrameForPlayer) stableVerticalPlayerSurfaceAspect else null

    // Passed on as a callable and invoked at pin-check time rather than read here.
    val enableSurfaceFreeze = rememberSurfaceFreezeEnabled()
    // Keyed on the plain values and objects it captures, so the lambda is rebuilt when one
    // changes; panelTransitioning and pagerFrameHeightPx are stable holders read fresh inside, so
    // they need no key.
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
            // Mapping: panelTransitioning is the sheet flag, detailControlsDecoration the derived
            // sheet flag, pagerFrameHeightPx the inset and availableHeight the base frame height.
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
    // Coverage of both panels, read each time the frame modifier calls it rather than at
    // composition.
    val currentFrameHeight = remember(panelState, anchorPanelState) {
        { currentPanelHeightPx(panelState, anchorPanelState) }
    }
    // Reads the control bar height at call time instead of capturing the current value.
    val measuredFrameHeight = remember { { pagerFrameHeightPx.intValue } }
    val controlsHidden = remember(detailControlsDecoration) { { detailControlsDecoration.value } }
    // Used on the single player's frame box, or on the VerticalPager itself when there are several
    // episodes; pages inside the pager just fill it.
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
    // Upward shift range for the video slot, rebuilt whenever one of its captured inputs changes.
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
    // Single-slot holder created once. The SideEffect below swaps in the newest provider after
    // each composition, so surfaceFreezeAspect, which is keyed on the holder and not on the
    // provider, reads the latest provider without being rebuilt.
    val alignPanelExpectedY = remember { arrayOf(stepBackAlignmentExpectedY) }
    // SideEffect runs only after a composition is applied, so an abandoned composition never
    // writes its provider into the holder.
    SideEffect {
        alignPanelExpectedY[0] = stepBackAlignmentExpectedY
    }
    // Scale for the video surface from its drawn width and height; null when the platform flag is
    // off, in which case the graphics layer uses a scale of 1.
    val surfaceFreezeAspect: ((Float, Float) -> Float)? =
        remember(videoFrameAspectWhenPlayerFillsInterval, alignPanelExpectedY) {
            if (episodeSurfaceFreezeSupported) {
                { width: Float, height: Float ->
                    resolveSurfaceFreeze(videoFrameAspectWhenPlayerFillsInterval, alignPanelExpectedY, width, height)
                }
            } else {
                null
            }
        }
    // Pages report their viewport height into the shared probe through this callback.
    val applyVerticalFrameHeight = remember(pageProbe) {
        { heightPx: Int -> reportMeasuredViewportHeight(pageProbe, heightPx) }
    }
    // Restarted when a panel state or a container size changes, and one collector follows every
    // change in between; the episode number it passes is the one current when it started.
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

    // Zero or one episode: a single player and no pager. With an empty list the item is null,
    // there is no tag, and the screen's own player is used directly.
    if (episodes.size <= 1) {
        val item = episodes.getOrNull(currentIndex)
        val episodeTag = item?.let { EpisodeViewModel.episodeTag(it.episodeName, it.episodeNum) }
        val hasEpisodeTag = episodeTag != null
        // Reset to 0 whenever the tag changes; each retry bumps it, which re-keys
        // rememberPagePlayer so the pool is searched again.
        val retryKey = remember(episodeTag) { mutableIntStateOf(0) }
        val pagePlayer = if (episodeTag != null) {
            rememberPagePlayer(playerPool, episodeTag, episodeState.activePlayerCode, player, retryKey.intValue)
        } else {
            player
        }
        // Read during composition; the danmaku layer renders only once this is true.
        val pagePlayableLoaded = episodeTag != null && playerPool.getLoadedPlayable(EpisodeTag(episodeTag)) != null
        // Only logs; it does not swap players.
        LaunchedEffect(episodeTag, hasEpisodeTag, pagePlayer, player) {
            syncSinglePagePlayer(episodeTag, hasEpisodeTag, pagePlayer, player)
        }
        // No pooled player and no active player code: show the unavailable view, whose retry bumps
        // retryKey.
        if (pagePlayer == null) {
            PagePlayerUnavailable({ retryKey.intValue++ }, onFeedback)
        } else {
            // With no item, the host is requested with a blank name and episode 0.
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
            // Passed as not in a pager, not syncing and not cover-only, so the video always mounts
            // here; no auto picture-in-picture callback is given.
            VerticalPlayerContent(
                pagePlayer,
                danmakuInputController,
                onOpenInput,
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
                    // The tab is set before the open flag, so both changes are seen together when
                    // the panel next composes.
                    switchPanelRequest.value = true
                },
                { showCommentPanel.value = true },
                commentState.commentEnabled,
                onOpenDetail,
                onFeedback,
                { open: Boolean ->
                    if (episodeTag != null) {
                        // Without a tag the download modal is not tracked; closing stores false
                        // rather than removing the entry, and both read as closed.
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
        // currentIndex sets the initial page on first composition only; later moves come from the
        // sync effect and the scroll request below. The page count is read through a lambda, so a
        // new list length is picked up.
        val pagerState = rememberPagerState(currentIndex) { episodes.size }
        val coroutineScope = rememberCoroutineScope()
        // Each call also clears pagerSettleTarget, so a panel pick holds the sync for one page
        // check only, while an open or visible episode panel holds it on every check.
        val holdPagerSync: (Int) -> Boolean = { page ->
            shouldHoldPagerSync(panelState, pagerSettleTarget, switchPanelRequest, page)
        }
        // A page with no episode is ignored; otherwise a swipe switch is recorded before the
        // episode is selected.
        val onPagerEpisodeSelected: (Int) -> Unit = { page ->
            selectPagerEpisode(episodes, currentIndex, nowMs, onEpisodeAction, pagerEpisodeSwitchPending, page)
        }
        // The returned flag disables user scrolling and taps on the video while the pager is being
        // synced.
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
            // Issued from composition; the condition stops repeats once the pager is on the page
            // and never overrides a user scroll. Example: pagerSwitchIndex 5, currentIndex 3,
            // pager idle on page 3 → a jump to page 5 is requested.
            pagerState.requestScrollToPage(pagerSwitchIndex)
        }
        // Latest callbacks held in State so that effects keyed only on the pager state call the
        // current lambdas without restarting.
        val latestOnPagerScrollingChanged = rememberUpdatedState(onPagerScrollingChanged)
        val latestOnPagerPageChanged = rememberUpdatedState(onPagerPageChanged)
        // When the pager leaves composition, the caller is told that scrolling stopped and no
        // pages are visible.
        DisposableEffect(pagerState) {
            bindPagerCallbacks(latestOnPagerScrollingChanged, latestOnPagerPageChanged)
        }
        LaunchedEffect(pagerState) {
            observePagerScroll(pagerState, latestOnPagerScrollingChanged)
        }
        // Restarted when the episode list changes, so the reported page keys belong to the current
        // list.
        LaunchedEffect(pagerState, episodes) {
            observePagerVisiblePages(pagerState, episodes, latestOnPagerPageChanged)
        }
        // With preload on, one page beyond the viewport is composed on each side; scrolling is off
        // while a panel covers the player or a sync runs.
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
                onFeedback,
                danmakuHostFor,
                onEpisodeAction,
                danmakuAdPlayout,
                pagerState,
                nowMs,
                commentState,
                danmakuInputController,
                onOpenInput,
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

    // Held in rememberUpdatedState so the episode panel, which calls it only after hiding, runs it
    // with the latest list and index.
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
        clickOutside = handleBack,
    ) { requestPanelHeight, contentModifier ->
        EpisodePanelContent(
            episodes,
            fullscreenEpisodeNum,
            episodeState,
            fullscreenEpisodesDetailTotal,
            onTagClick,
            currentIndex,
            syncPanelSelection,
            onFilmClick,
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
        clickOutside = handleBack,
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

    // Full-screen input shows only while the comment panel is open and the input is visible; its
    // expanded flag lives in commentInputExpanded, so it outlasts the layer being hidden.
    FullScreenCommentInputLayer(
        showCommentPanel.value && commentState.isInputVisible,
        commentState.replyTargetContext,
        commentInputExpanded.value,
        { expanded: Boolean -> commentInputExpanded.value = expanded },
        onCommentAction,
        commentState.drafts,
        commentState.postingDraftKeys
    )

    // Placeholder bar shows while the comment panel is open, the input is hidden and no report is
    // targeted; it slides in and out by its full height at the bottom edge.
    AnimatedVisibility(
        visible = showCommentPanel.value && !commentState.isInputVisible && commentState.reportTargetComment == null,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = fadeIn() + slideInVertically { fullHeight -> fullHeight },
        exit = fadeOut() + slideOutVertically { fullHeight -> fullHeight },
    ) {
        // Its measured height feeds commentSheetHeight, which the panel content reads as room to
        // leave.
        CommentInputBarContent(commentState, onCommentAction, commentSheetHeight)
    }

    // Placed last in the box, so the report sheet draws above both panels and the input layers.
    VerticalDanmakuReportSheet(episodeState.danmakuReport, onEpisodeAction)
}

/**
 * Thin accessors over State objects; they add no checks of their own.
 */
internal fun setCurrentEpisode(state: MutableState<Pair<String, Int>>, pair: Pair<String, Int>) {
    state.value = pair
}

internal fun getTargetPageIndex(state: MutableState<Int?>): Int? = state.value

internal fun setTargetPageIndex(state: MutableState<Int?>, index: Int?) {
    state.value = index
}

private fun setPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readPanelVisible(panelState: DraggablePanelState): Boolean = panelState.isVisible

internal fun getPanelVisible(state: State<Boolean>): Boolean = state.value

// Closes the innermost open layer first; returns false when nothing was open to close.
private fun handleVerticalBack(
    commentState: CommentState,
    onCommentAction: (CommentAction) -> Unit,
    commentPanelState: DraggablePanelState,
    episodePanelState: DraggablePanelState,
    commentOpenState: MutableState<Boolean>,
    panelOpenState: MutableState<Boolean>,
): Boolean {
    // Checks run in order and each press handles one layer: input, then report, then comment menu,
    // then comment detail. Example: with the comment panel open and a menu shown, the first back
    // hides the menu and the second closes the panel.
    if (isCommentOpen(commentOpenState) && commentState.isInputVisible) {
        onCommentAction(CommentAction.HideInput)
        return true
    }
    if (isCommentOpen(commentOpenState) && commentState.reportTargetComment != null) {
        onCommentAction(CommentAction.DismissReport)
        return true
    }
    if (isCommentOpen(commentOpenState) && commentState.menuVisibleCommentId != null) {
        onCommentAction(CommentAction.HideMenu)
        return true
    }
    if (isCommentOpen(commentOpenState) && commentState.detailComment != null) {
        onCommentAction(CommentAction.CloseDetail)
        return true
    }
    // Comment panel neither flagged nor visible: the episode panel is the only layer left to
    // close.
    if (!isCommentOpen(commentOpenState) && !commentPanelState.isVisible) {
        if (!getPanelOpen(panelOpenState) && !episodePanelState.isVisible) {
            return false
        }
        // Only the open flag is cleared here; the panel state itself is not touched.
        setPanelOpen(panelOpenState, false)
        return true
    }
    // Comment panel open or still visible with no inner layer up: close it and also dismiss any
    // report and menu state.
    setCommentOpen(commentOpenState, false)
    onCommentAction(CommentAction.DismissReport)
    onCommentAction(CommentAction.HideMenu)
    return true
}

/**
 * True if either flag is set or either panel state reports visible.
 */
private fun isAnyPanelOpen(
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    panelOpenState: MutableState<Boolean>,
    commentOpenState: MutableState<Boolean>,
): Boolean = getPanelOpen(panelOpenState) || isCommentOpen(commentOpenState) ||
    episodePanelState.isVisible || commentPanelState.isVisible

private fun getAnyPanelShown(state: State<Boolean>): Boolean = state.value

private fun createCommentOpenState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * && binds tighter than ||, so this reads as: (episode panel open or visible, not closing, no pick
 * transition running) or (comment panel open or visible, not closing).
 */
private fun isPanelCoveringPlayer(
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    panelOpenState: MutableState<Boolean>,
    sheetFlagState: MutableState<Boolean>,
    commentOpenState: MutableState<Boolean>,
): Boolean = (getPanelOpen(panelOpenState) || episodePanelState.isVisible) && !episodePanelState.isClosing &&
    !getSheetFlag(sheetFlagState) ||
    (isCommentOpen(commentOpenState) || commentPanelState.isVisible) && !commentPanelState.isClosing

internal fun getPanelActive(state: State<Boolean>): Boolean = state.value

private fun readPanelActive(state: State<Boolean>): Boolean = getPanelActive(state)

private fun readSheetFlag(state: MutableState<Boolean>): Boolean = getSheetFlag(state)

internal fun getDerivedSheetFlag(state: State<Boolean>): Boolean = state.value

private fun invokeUnlessConsumed(isConsumed: () -> Boolean, action: () -> Unit) {
    if (!isConsumed()) {
        action()
    }
}

internal fun getMeasuredInsetPx(state: MutableIntState): Int = state.intValue

private fun isCommentOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMeasuredInsetPx(state: MutableIntState, px: Int) {
    state.intValue = px
}

// Only positive measurements replace the stored inset.
private fun updateMeasuredInsetPx(state: MutableIntState, px: Int) {
    if (px > 0) {
        setMeasuredInsetPx(state, px)
    }
}

private fun getAnimatedValue(state: State<Float>): Float = state.value

/**
 * Gives probe.pinned whether a collapse is in progress, plus a block that checks whether pinning
 * is allowed; the Boolean result comes from the probe.
 */
private fun verticalPlayerSurfaceFrozen(
    probe: VerticalVideoFrameProbe,
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    sheetFlagState: MutableState<Boolean>,
    containerHeightPx: Float,
    baseFrameHeightPx: Float,
    containerWidthPx: Float,
    canFreezeSurface: () -> Boolean,
    pictureAspect: Float?,
    derivedSheetFlagState: State<Boolean>,
    insetState: MutableIntState,
    frameAspect: VerticalFrameAspect,
): Boolean = probe.pinned(
    verticalCollapseInProgress(getSheetFlag(sheetFlagState), episodePanelState, commentPanelState),
) {
    isCollapsePinAllowed(
        containerHeightPx,
        baseFrameHeightPx,
        episodePanelState,
        commentPanelState,
        probe,
        containerWidthPx,
        canFreezeSurface,
        pictureAspect,
        derivedSheetFlagState,
        insetState,
        frameAspect,
    )
}

private fun isCollapsePinAllowed(
    containerHeightPx: Float,
    baseFrameHeightPx: Float,
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    probe: VerticalVideoFrameProbe,
    containerWidthPx: Float,
    canFreezeSurface: () -> Boolean,
    pictureAspect: Float?,
    derivedSheetFlagState: State<Boolean>,
    insetState: MutableIntState,
    frameAspect: VerticalFrameAspect,
): Boolean {
    // The derived sheet flag is the controls-hidden state: while controls are hidden, the measured
    // control bar is left out of both the target and the play area.
    val sheetFlag = getDerivedSheetFlag(derivedSheetFlagState)
    // Target frame height at the current panel coverage, given the probe's max height or, failing
    // that, the container height.
    val targetPx = verticalVideoFrameTargetPx(
        containerHeightPx,
        baseFrameHeightPx,
        verticalDetailPanelCoverage(episodePanelState, commentPanelState),
        getMeasuredInsetPx(insetState),
        !sheetFlag,
        probe.maxHeightOr(containerHeightPx.toInt()),
    )
    var canScale = false
    // Example: a 1400 px target with a 200 px control bar shown gives a play area start of 1200
    // px; with controls hidden it stays 1400 px.
    val playAreaStart = targetPx - (if (!sheetFlag) getMeasuredInsetPx(insetState) else 0)
    // The probe's width wins once it is positive; before any measurement the container width is
    // used.
    val maxWidthPx = if (probe.maxWidthPx > 0) {
        probe.maxWidthPx
    } else {
        containerWidthPx.toInt()
    }
    // Scaling is allowed only when the platform supports surface freeze and the freeze switch
    // reports on.
    if (episodeSurfaceFreezeSupported && canFreezeSurface()) {
        canScale = true
    }
    val pinAllowed = verticalCollapsePinAllowed(pictureAspect, maxWidthPx, playAreaStart, canScale)
    VerticalLayoutLogger.d {
        "collapse_pin pin=$pinAllowed aspect=$pictureAspect aspectSrc=${frameAspect.source}" +
            " width=$maxWidthPx playAreaStart=$playAreaStart canScale=$canScale"
    }
    return pinAllowed
}

internal fun setCommentOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun currentPanelHeightPx(
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
): Float = verticalDetailPanelCoverage(episodePanelState, commentPanelState)

private fun readMeasuredInsetPx(state: MutableIntState): Int = getMeasuredInsetPx(state)

private fun readInsetIncluded(state: State<Boolean>): Boolean = !getDerivedSheetFlag(state)

private fun verticalUpwardDragRangePx(
    isPinned: () -> Boolean,
    probe: VerticalVideoFrameProbe,
    containerHeightPx: Float,
    baseFrameHeightPx: Float,
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    derivedSheetFlagState: State<Boolean>,
    insetState: MutableIntState,
): Int {
    // Computed from two targets, one at the panels' current coverage and one at coverage 0, both
    // sharing the same inset rule and max height.
    if (isPinned()) {
        val includeInset = !getDerivedSheetFlag(derivedSheetFlagState)
        val maxHeightPx = probe.maxHeightOr(containerHeightPx.toInt())
        return verticalVideoSlotShiftPx(
            verticalVideoFrameTargetPx(
                containerHeightPx,
                baseFrameHeightPx,
                verticalDetailPanelCoverage(episodePanelState, commentPanelState),
                getMeasuredInsetPx(insetState),
                includeInset,
                maxHeightPx,
            ),
            verticalVideoFrameTargetPx(
                containerHeightPx,
                baseFrameHeightPx,
                0f,
                getMeasuredInsetPx(insetState),
                includeInset,
                maxHeightPx,
            ),
        )
    }
    return 0
}

// Returns -1 while the frame is not pinned.
private fun verticalStepBackAlignmentExpectedTopYPx(
    isPinned: () -> Boolean,
    containerHeightPx: Float,
    baseFrameHeightPx: Float,
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    probe: VerticalVideoFrameProbe,
    derivedSheetFlagState: State<Boolean>,
    insetState: MutableIntState,
): Int {
    // The probe is asked for the slot height at the current target, and is given the control bar
    // height only while controls are shown.
    if (isPinned()) {
        val sheetFlag = getDerivedSheetFlag(derivedSheetFlagState)
        return probe.slotHeightFor(
            verticalVideoFrameTargetPx(
                containerHeightPx,
                baseFrameHeightPx,
                verticalDetailPanelCoverage(episodePanelState, commentPanelState),
                getMeasuredInsetPx(insetState),
                !sheetFlag,
                probe.maxHeightOr(containerHeightPx.toInt()),
            ),
            if (!sheetFlag) getMeasuredInsetPx(insetState) else 0,
        )
    }
    return -1
}

// The single-slot array holds the slot height provider so it can be swapped after creation.
private fun storeSlotHeightProvider(holder: Array<() -> Int>, provider: () -> Int) {
    holder[0] = provider
}

/**
 * Reads the provider from the holder at call time, so the latest SideEffect write is used; a -1
 * from an unpinned frame is passed on as -1f.
 */
private fun resolveSurfaceFreeze(
    pictureAspect: Float?,
    holder: Array<() -> Int>,
    widthPx: Float,
    heightPx: Float,
): Float = verticalPinnedPictureScale(pictureAspect, widthPx, heightPx, holder[0]().toFloat())

private fun reportMeasuredViewportHeight(probe: VerticalVideoFrameProbe, heightPx: Int) {
    probe.recordSlotHeight(heightPx)
}

private fun getRefreshTick(state: MutableIntState): Int = state.intValue

private fun setRefreshTick(state: MutableIntState, tick: Int) {
    state.intValue = tick
}

private fun incrementRefreshTick(state: MutableIntState) {
    setRefreshTick(state, getRefreshTick(state) + 1)
}

/**
 * Sets the tab before the open flag, the same order the single-page branch uses.
 */
private fun openEpisodePanelOnTab(
    tabState: MutableState<VerticalSelectEpisodeTab>,
    panelOpenState: MutableState<Boolean>,
    tab: VerticalSelectEpisodeTab,
) {
    setVerticalTab(tabState, tab)
    setPanelOpen(panelOpenState, true)
}

private fun openComments(commentOpenState: MutableState<Boolean>) {
    setCommentOpen(commentOpenState, true)
}

/**
 * A null key falls back to a blank key. Opening stores true and closing removes the entry, so the
 * map only ever holds true and a missing key means closed.
 */
private fun updateFlagEntry(key: String?, flags: SnapshotStateMap<String, Boolean>, enabled: Boolean) {
    val entryKey = key ?: ""
    if (enabled) {
        flags[entryKey] = true
    } else {
        flags.remove(entryKey)
    }
}

private fun pageCount(items: List<*>): Int = items.size

// Consumes the pending page index and reports whether this page change came from a panel.
private fun shouldHoldPagerSync(
    episodePanelState: DraggablePanelState,
    pendingIndexState: MutableState<Int?>,
    panelOpenState: MutableState<Boolean>,
    page: Int,
): Boolean {
    // Read and clear: the settle target is used up by this first check even when the page does not
    // match. Example: target 4 checked with page 3 → false unless a panel is open, and the target
    // is gone for the next call.
    val pendingIndex = getPendingEpisodeIndex(pendingIndexState)
    val matchesPending = pendingIndex != null && page == pendingIndex
    setPendingEpisodeIndex(pendingIndexState, null)
    return matchesPending || getPanelOpen(panelOpenState) || episodePanelState.isVisible
}

private fun selectPagerEpisode(
    episodes: List<EpisodeUiItem>,
    currentIndex: Int,
    nowMillis: () -> Long,
    onAction: (EpisodeAction) -> Unit,
    switchPendingState: MutableState<PanelEpisodeSwitchPending?>,
    page: Int,
) {
    // A page beyond the list does nothing and leaves any pending switch as it was.
    val episode = episodes.getOrNull(page) ?: return
    // Swiping again toward the same target keeps the switch's original start time, so its 1.5 s
    // window is not extended.
    setSwitchPending(
        switchPendingState,
        nextSwipeEpisodeSwitchPending(getSwitchPending(switchPendingState), page, currentIndex, nowMillis()),
    )
    onAction(EpisodeAction.SelectEpisode(episode.episodeName, episode.episodeNum))
}

internal fun getLatestToggleCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

internal fun getLatestSelectionCallback(
    state: State<(Set<String>, Float) -> Unit>,
): (Set<String>, Float) -> Unit = state.value

/**
 * Dispose-only effect: nothing is bound when it starts.
 */
private fun DisposableEffectScope.bindPagerCallbacks(
    toggleCallbackState: State<(Boolean) -> Unit>,
    selectionCallbackState: State<(Set<String>, Float) -> Unit>,
): DisposableEffectResult = onDispose {
    // Both calls go through the latest lambdas, so a callback replaced since the effect started
    // still gets the reset.
    getLatestToggleCallback(toggleCallbackState)(false)
    getLatestSelectionCallback(selectionCallbackState)(emptySet(), 0f)
}

/**
 * Feeds the episode selector with detail data, blank or null where the detail is absent, and hands
 * every click's action to hidePanel rather than running it directly.
 */
@Composable
private fun ColumnScope.EpisodePanelContent(
    episodes: List<EpisodeUiItem>,
    currentEpisodeNum: Int,
    episodeState: EpisodeState,
    totalEpisodes: Int,
    onTagClick: (String) -> Unit,
    currentIndex: Int,
    onPanelEpisodeClickState: State<() -> Unit>,
    onFilmClick: (String) -> Unit,
    density: Density,
    controlsReturnGate: VerticalControlsReturnGate,
    pendingPanelEpisode: MutableState<Int?>,
    panelEpisodeSwitched: MutableState<Boolean>,
    returnIndexState: MutableState<Int?>,
    tabState: MutableState<VerticalSelectEpisodeTab>,
    panelState: DraggablePanelState,
    hidePanel: (() -> Unit) -> Unit,
    dragAreaModifier: Modifier,
) {
    // The number shown in the panel comes from castDisplayEpisodeNum, given the cast occupancy
    // from the composition local.
    val castDisplaySetNumber = castDisplayEpisodeNum(LocalCastOccupancy.current, currentEpisodeNum)

    VerticalSelectEpisodePanelContent(
        episodes,
        castDisplaySetNumber,
        episodeState.videoDetailData?.title.orEmpty(),
        episodeState.videoDetailData?.coverUrl,
        episodeState.videoDetailData?.description.orEmpty(),
        episodeState.videoDetailData?.tags.orEmpty(),
        episodeState.videoDetailData?.director.orEmpty(),
        episodeState.videoDetailData?.actors.orEmpty(),
        episodeState.videoDetailData?.formattedScore.orEmpty(),
        episodeState.videoDetailData?.scoreValue ?: 0.0f,
        totalEpisodes,
        episodeState.videoDetailData?.metaText,
        episodeState.videoDetailData?.metaTextWithoutDuplicatedTags,
        episodeState.videoDetailData?.episodeStatusText(totalEpisodes),
        episodeState.videoDetailData?.badgeTag,
        episodeState.recommendations,
        { tagName ->
            hidePanel { onTagClick(tagName) }
        },
        { episode ->
            val index =
                episodes.indexOfFirst {
                    // Matches on name and number together; indexOfFirst gives -1 when there is no
                    // match.
                    it.episodeName == episode.episodeName && it.episodeNum == episode.episodeNum
                }
            // The picked episode's index in the list; null when it is not listed.
            pendingPanelEpisode.value = index.takeIf { it >= 0 }
            // Starts the pick transition, so the episode panel stops counting as covering the
            // player until it is back at expanded height.
            panelEpisodeSwitched.value = true
            // The same gate is read by rememberVerticalDetailControlsHidden, so this pick reaches
            // the controls-hidden state through it.
            controlsReturnGate.skipPending()
            // Keep the index played before the switch, only when the picked episode is another listed one
            returnIndexState.value = currentIndex.takeIf { index >= 0 && index != it }
            // The selection runs through the latest syncPanelSelection only once hidePanel invokes
            // the action.
            hidePanel { onPanelEpisodeClickState.value() }
        },
        { film ->
            hidePanel { onFilmClick(film.id) }
        },
        Modifier.weight(1f),
        tabState.value,
        dragAreaModifier,
        with(density) { panelState.defaultOffsetPx.coerceAtLeast(0f).toDp() },
    )
}

/**
 * Comment list inside the comment panel; closing from inside the list only hides the panel, with
 * no follow-up action.
 */
@Composable
private fun ColumnScope.CommentPanelContent(
    commentState: CommentState,
    onAction: (CommentAction) -> Unit,
    panelVisible: MutableState<Boolean>,
    panelHeight: MutableState<Dp>,
    hidePanel: (() -> Unit) -> Unit,
    dragAreaModifier: Modifier,
) {
    // The input placeholder height only applies while the panel is shown and the input is hidden
    val currentInputHeight = if (panelVisible.value && !commentState.isInputVisible) panelHeight.value else 0.dp

    VerticalCommentPanelContent(
        commentState,
        { hidePanel {} },
        Modifier.weight(1f),
        onAction,
        dragAreaModifier,
        currentInputHeight,
    )
}

/**
 * Tap target under the comment list; a tap opens the input for the current reply target.
 */
@Composable
private fun CommentInputBarContent(
    commentState: CommentState,
    onAction: (CommentAction) -> Unit,
    panelHeight: MutableState<Dp>,
) {
    // The second callback stores the placeholder's measured height, which the comment panel
    // content reads.
    CommentInputPlaceholder(
        { onAction(CommentAction.ShowInput(commentState.replyTargetContext)) },
        { panelHeight.value = it },
        Modifier.background(MyukoTheme.colorScheme.bgColorPage).navigationBarsPadding(),
    )
}

private fun getPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun getSheetFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setVerticalTab(state: MutableState<VerticalSelectEpisodeTab>, tab: VerticalSelectEpisodeTab) {
    state.value = tab
}

private fun getPendingEpisodeIndex(state: MutableState<Int?>): Int? = state.value

private fun setPendingEpisodeIndex(state: MutableState<Int?>, index: Int?) {
    state.value = index
}

private fun getSwitchPending(state: MutableState<PanelEpisodeSwitchPending?>): PanelEpisodeSwitchPending? = state.value

private fun setSwitchPending(state: MutableState<PanelEpisodeSwitchPending?>, pending: PanelEpisodeSwitchPending?) {
    state.value = pending
}

/** How long a switch to another page is followed before the index it left counts again. */
private const val EpisodeSwitchPendingTimeoutMs = 1_500L

/** A swipe to [page] keeps the switch already heading there; any other page starts a new one. */
private fun nextSwipeEpisodeSwitchPending(
    previous: PanelEpisodeSwitchPending?,
    page: Int,
    currentIndex: Int,
    nowMs: Long,
): PanelEpisodeSwitchPending =
    if (previous != null && previous.targetIndex == page) previous else PanelEpisodeSwitchPending(page, currentIndex, nowMs)

/**
 * Also runs on first composition, so a screen opened with comments disabled never restores an open
 * comment panel.
 */
private fun closeCommentPanelWhenDisabled(commentState: CommentState, commentOpenState: MutableState<Boolean>) {
    if (!commentState.commentEnabled) {
        setCommentOpen(commentOpenState, false)
    }
}

/**
 * Drops the pending switch once the index reached its target, or once it timed out; while it
 * waits, a change of the index or of the switch restarts this.
 */
private suspend fun clearSettledSwitch(
    currentIndex: Int,
    nowMs: () -> Long,
    pendingState: MutableState<PanelEpisodeSwitchPending?>,
) {
    // No pending switch means there is nothing to wait for.
    val pending = getSwitchPending(pendingState) ?: return
    // Example: a switch started at 1000 ms and checked at 1600 ms waits 900 ms, one started 3000
    // ms ago does not wait, and one whose target equals the current index clears at once.
    if (currentIndex != pending.targetIndex) {
        val leftMs = EpisodeSwitchPendingTimeoutMs - (nowMs() - pending.startedAtMs)
        if (leftMs > 0) delay(leftMs)
    }
    // Cleared only if the same switch is still stored; a new switch set during the wait is kept.
    if (getSwitchPending(pendingState) == pending) {
        setSwitchPending(pendingState, null)
    }
}

/**
 * Panel and swipe switches follow the same clearing rule but live in separate states.
 */
private suspend fun clearSettledPanelSwitch(
    currentIndex: Int,
    nowMs: () -> Long,
    pendingState: MutableState<PanelEpisodeSwitchPending?>,
) = clearSettledSwitch(currentIndex, nowMs, pendingState)

private suspend fun clearSettledPagerSwitch(
    currentIndex: Int,
    nowMs: () -> Long,
    pendingState: MutableState<PanelEpisodeSwitchPending?>,
) = clearSettledSwitch(currentIndex, nowMs, pendingState)

/** The page the pager should show: a panel switch's target while it is still fresh, else the current index. */
private fun panelSwitchPagerIndex(pending: PanelEpisodeSwitchPending?, currentIndex: Int, nowMs: Long): Int =
    if (pending != null && nowMs - pending.startedAtMs < EpisodeSwitchPendingTimeoutMs) pending.targetIndex else currentIndex

/** Opening or closing the episode panel starts its entry tracking afresh. */
private fun resetPanelTracking(
    panelOpenState: MutableState<Boolean>,
    switchingState: MutableState<Boolean>,
    entryIndexState: MutableState<Int?>,
    entryTargetState: MutableState<Int?>,
) {
    VerticalLayoutLogger.d { "panel_tracking_reset open=${getPanelOpen(panelOpenState)}" }
    // Clearing all three means a pick interrupted by opening or closing the panel never carries
    // over.
    switchingState.value = false
    setPendingEpisodeIndex(entryIndexState, null)
    setTargetPageIndex(entryTargetState, null)
}

/**
 * Once the switch picked in the panel landed (no switch pending and the current index is the picked
 * one), the picked index and the index it left are forgotten.
 */
private fun syncPanelEntryTarget(
    currentIndex: Int,
    entryTargetState: MutableState<Int?>,
    entryIndexState: MutableState<Int?>,
    pendingState: MutableState<PanelEpisodeSwitchPending?>,
) {
    // Nothing to settle while no left-behind index is kept.
    if (getTargetPageIndex(entryTargetState) == null) return
    // Example: 5 picked while 3 played → cleared once currentIndex is 5 and no panel switch is
    // pending; until then page 3 keeps its video mounted.
    if (getSwitchPending(pendingState) == null && getPendingEpisodeIndex(entryIndexState) == currentIndex) {
        setTargetPageIndex(entryTargetState, null)
        setPendingEpisodeIndex(entryIndexState, null)
    }
}

/** The panel back at its full height ends the collapse that an episode switch started. */
private fun settlePanelTransition(atExpandedHeight: State<Boolean>, switchingState: MutableState<Boolean>) {
    // Only the true case acts; leaving expanded height does not restart a transition.
    if (atExpandedHeight.value) {
        switchingState.value = false
    }
}

/** Back closes the innermost open layer first; with nothing open it leaves the page. */
private fun dispatchVerticalBack(handleBack: () -> Boolean, onBack: () -> Unit) {
    if (!handleBack()) onBack()
}

/**
 * Closing the comment panel by its own dismiss also dismisses any report.
 */
private fun dismissCommentPanel(onCommentAction: (CommentAction) -> Unit, commentOpenState: MutableState<Boolean>) {
    setCommentOpen(commentOpenState, false)
    onCommentAction(CommentAction.DismissReport)
}

/**
 * Runs after the episode panel hid for a pick: the pager follows the picked page (snapping, as the
 * change comes from the panel) and the episode is selected.
 */
private fun syncPanelSelectionToPager(
    episodes: List<EpisodeUiItem>,
    currentIndex: Int,
    nowMs: () -> Long,
    onAction: (EpisodeAction) -> Unit,
    switchingState: MutableState<Boolean>,
    entryIndexState: MutableState<Int?>,
    settleTargetState: MutableState<Int?>,
    pendingState: MutableState<PanelEpisodeSwitchPending?>,
) {
    // No picked index, because the picked episode is not in the list: end the transition and
    // select nothing.
    val target = getPendingEpisodeIndex(entryIndexState) ?: run {
        switchingState.value = false
        return
    }
    // Index outside the list: nothing is selected and the transition flag is left as it is.
    val episode = episodes.getOrNull(target) ?: return
    // Picking the episode already playing selects it again but records no settle target and no
    // pending switch, so the pager stays put.
    if (target != currentIndex) {
        setPendingEpisodeIndex(settleTargetState, target)
        setSwitchPending(pendingState, PanelEpisodeSwitchPending(target, currentIndex, nowMs()))
    }
    onAction(EpisodeAction.SelectEpisode(episode.episodeName, episode.episodeNum))
}

/**
 * Keeps the aspect the vertical frame is laid out with: the server's, else the player's, else the
 * last one known, else 9:16.
 */
internal class VerticalFrameAspectMemory {
    /**
     * Last aspect from the server, the player or itself; the 9:16 fallback is never stored.
     */
    private var lastKnown: Float? = null

    /**
     * Example: server null and player 0.5625 → Player, stored; later player null → LastKnown
     * 0.5625; server 0.75 afterwards → Server, stored. Non-finite or non-positive inputs count as
     * absent.
     */
    fun resolve(serverAspect: Float?, playerAspect: Float?): VerticalFrameAspect {
        val server = serverAspect?.takeIf { it.isFinite() && it > 0f }
        val player = playerAspect?.takeIf { it.isFinite() && it > 0f }
        val resolved = when {
            server != null -> VerticalFrameAspect(server, VerticalFrameAspect.Source.Server)
            player != null -> VerticalFrameAspect(player, VerticalFrameAspect.Source.Player)
            lastKnown != null -> VerticalFrameAspect(lastKnown!!, VerticalFrameAspect.Source.LastKnown)
            else -> VerticalFrameAspect(9f / 16f, VerticalFrameAspect.Source.Fallback)
        }
        if (resolved.source != VerticalFrameAspect.Source.Fallback) lastKnown = resolved.value
        return resolved
    }
}

/** Follows the inputs of the frame height (panel coverage, panel open, collapse, controls) and logs each change. */
private suspend fun syncVerticalFrameLayout(
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    panelCoversPlayer: State<Boolean>,
    switchingState: MutableState<Boolean>,
    controlsHidden: State<Boolean>,
    containerHeightPx: Float,
    availableHeightPx: Float,
    probe: VerticalVideoFrameProbe,
    frameBarHeightPx: MutableIntState,
    currentEpisodeNum: Int,
) {
    // Lists compare element by element, so distinctUntilChanged lets through only a change in one
    // of the four values.
    snapshotFlow {
        listOf<Any?>(
            verticalDetailPanelCoverage(episodePanelState, commentPanelState),
            panelCoversPlayer.value,
            switchingState.value,
            controlsHidden.value,
        )
    }.distinctUntilChanged().collect(
        VideoSizeCollector(
            containerHeightPx,
            availableHeightPx,
            probe,
            frameBarHeightPx,
            currentEpisodeNum,
            episodePanelState,
            commentPanelState,
        ),
    )
}

/**
 * The player the page of [episodeTag] plays in: the one the pool holds for it, else the active
 * player while a line is active; null when neither is there (a retry looks again).
 */
@Composable
private fun rememberPagePlayer(
    playerPool: MediampPlayerPool,
    episodeTag: String,
    activePlayerCode: String?,
    activePlayer: MediampPlayer,
    retryKey: Int,
): MediampPlayer? = remember(playerPool, episodeTag, activePlayerCode, activePlayer, retryKey) {
    // The pool is searched first; the active player is used only while an active player code
    // exists.
    playerPool.peek(EpisodeTag(episodeTag)) ?: activePlayer.takeIf { activePlayerCode != null }
}

private suspend fun syncSinglePagePlayer(
    episodeTag: String?,
    hasEpisodeTag: Boolean,
    pagePlayer: MediampPlayer?,
    activePlayer: MediampPlayer,
) {
    // The flag passed is true only when a tag exists and the page runs on a player other than the
    // screen's own.
    logSinglePagePlayer(
        episodeTag,
        hasEpisodeTag && pagePlayer != null && pagePlayer !== activePlayer,
        pagePlayer,
        activePlayer,
    )
}

/**
 * One page of the episode pager. The page the pager heads to plays in the page player; the pages
 * beside it show their pooled (preloaded) player, or the cover of the active one without video.
 */
@Composable
private fun ShortDramaPagerPage(
    episodes: List<EpisodeUiItem>,
    currentIndex: Int,
    episodeState: EpisodeState,
    playerPool: MediampPlayerPool,
    player: MediampPlayer,
    pagerSwitchIndex: Int,
    onFeedback: () -> Unit,
    danmakuHostFor: (String, Int) -> DanmakuRenderHost,
    onEpisodeAction: (EpisodeAction) -> Unit,
    danmakuAdPlayout: DanmakuAdPlayout?,
    pagerState: PagerState,
    nowMs: () -> Long,
    commentState: CommentState,
    danmakuInputController: DanmakuInputPlaybackController,
    onOpenInput: (() -> Unit) -> Unit,
    fastSkipLockState: PlayerFastSkipLockState,
    danmakuEnabled: Boolean,
    danmakuInputEnabled: Boolean,
    onBack: () -> Unit,
    theaterMode: Boolean,
    title: String?,
    subtitle: String?,
    handleBack: () -> Boolean,
    panelOpenState: MutableState<Boolean>,
    commentOpenState: MutableState<Boolean>,
    onOpenDetail: () -> Unit,
    coroutineScope: CoroutineScope,
    pagerSyncing: Boolean,
    onFrameHeightMeasured: (Int) -> Unit,
    upwardDragRangePx: () -> Int,
    surfaceFreezeAspect: ((Float, Float) -> Float)?,
    stepBackAlignmentExpectedY: () -> Int,
    onViewportHeightMeasured: (Int) -> Unit,
    pagerSwitchPendingState: MutableState<PanelEpisodeSwitchPending?>,
    entryTargetState: MutableState<Int?>,
    controlsHidden: State<Boolean>,
    tabState: MutableState<VerticalSelectEpisodeTab>,
    downloadModalOpenByEpisode: SnapshotStateMap<String, Boolean>,
    page: Int,
) {
    // A page beyond the list composes nothing.
    val item = episodes.getOrNull(page) ?: return
    val episodeTag = EpisodeViewModel.episodeTag(item.episodeName, item.episodeNum)
    // The active page follows pagerSwitchIndex, not currentIndex, so a panel pick makes its target
    // active before the index catches up.
    val isActivePage = page == pagerSwitchIndex
    val retryKey = remember(episodeTag) { mutableIntStateOf(0) }
    // Read on every composition, not remembered, so a neighbouring page picks up a preloaded
    // player when it recomposes.
    val pooledPlayer = playerPool.peek(EpisodeTag(episodeTag))
    // Only the active page may fall back to the screen's player; neighbours without a pooled
    // player get null.
    val pagePlayer = if (isActivePage) {
        rememberPagePlayer(playerPool, episodeTag, episodeState.activePlayerCode, player, retryKey.intValue)
    } else {
        pooledPlayer
    }
    LaunchedEffect(page, episodeTag, isActivePage, pagePlayer, player) {
        logPagerPlayer(page, episodeTag, isActivePage, currentIndex, pooledPlayer != null, pagePlayer, player)
    }
    // The page left by a panel pick keeps its video until the switch lands.
    val shouldMountVideo = pagePlayer != null && (isActivePage || page == getTargetPageIndex(entryTargetState))
    val pagePlayableLoaded = playerPool.getLoadedPlayable(EpisodeTag(episodeTag)) != null
    // The gate gets whether this page is the pager's current page, read through a lambda when it
    // is needed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalPagerPageFocusGate { pagerState.currentPage == page },
    ) {
        // Only the active page shows the unavailable view; a neighbour without a player shows its
        // cover instead.
        if (pagePlayer == null && isActivePage) {
            PagePlayerUnavailable({ retryKey.intValue++ }, onFeedback)
        } else {
            val host = danmakuHostFor(item.episodeName, item.episodeNum)
            val danmakuBindings = EpisodeDanmakuBindings(
                host,
                episodeState.danmaku.visibleDanmakuListForUi,
                episodeState.danmaku.accountSession,
                onEpisodeAction,
                episodeState.danmaku.danmakuLikeUiStates,
                episodeState.danmaku.foldCountsByIdForUi,
                episodeState.danmaku.adEpisode,
                danmakuAdPlayout,
            )
            // With no page player the screen's player is passed, but because shouldMountVideo is
            // then false it is never mounted; danmaku is enabled only on the active page.
            VerticalPlayerContent(
                pagePlayer ?: player,
                danmakuInputController,
                onOpenInput,
                fastSkipLockState,
                episodeState,
                danmakuEnabled && isActivePage,
                danmakuInputEnabled,
                danmakuBindings,
                onEpisodeAction,
                onBack,
                theaterMode,
                title,
                subtitle,
                true,
                pagerSyncing,
                !shouldMountVideo,
                pagePlayableLoaded,
                item,
                !controlsHidden.value,
                commentState.totalCount,
                handleBack,
                { tab: VerticalSelectEpisodeTab -> openEpisodePanelOnTab(tabState, panelOpenState, tab) },
                { openComments(commentOpenState) },
                commentState.commentEnabled,
                onOpenDetail,
                onFeedback,
                { open: Boolean -> updateFlagEntry(episodeTag, downloadModalOpenByEpisode, open) },
                null,
                onFrameHeightMeasured,
                upwardDragRangePx,
                surfaceFreezeAspect,
                stepBackAlignmentExpectedY,
                onViewportHeightMeasured,
                Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * The vertical (short drama) player of one episode: the video in its frame with the danmaku over
 * it, the top bar, the like/comment/collect column, the episode row that opens the panel and the
 * progress bar. Tapping the video toggles playback.
 */
@Composable
private fun VerticalPlayerContent(
    player: MediampPlayer,
    danmakuInputController: DanmakuInputPlaybackController,
    onOpenInput: (() -> Unit) -> Unit,
    fastSkipLockState: PlayerFastSkipLockState,
    episodeState: EpisodeState,
    danmakuEnabled: Boolean,
    danmakuInputEnabled: Boolean,
    danmakuBindings: EpisodeDanmakuBindings,
    onEpisodeAction: (EpisodeAction) -> Unit,
    onBack: () -> Unit,
    theaterMode: Boolean,
    title: String?,
    subtitle: String?,
    inPager: Boolean,
    pagerSyncing: Boolean,
    coverOnly: Boolean,
    playableLoaded: Boolean,
    item: EpisodeUiItem?,
    controlsVisible: Boolean,
    commentCount: Int,
    handleBack: () -> Boolean,
    onOpenEpisodePanel: (VerticalSelectEpisodeTab) -> Unit,
    onOpenComments: () -> Unit,
    commentEnabled: Boolean,
    onOpenDetail: () -> Unit,
    onFeedback: () -> Unit,
    onDownloadModalChange: (Boolean) -> Unit,
    onAutoEnterPipChanged: ((VerticalAutoEnterPip?) -> Unit)?,
    onFrameHeightMeasured: (Int) -> Unit,
    upwardDragRangePx: () -> Int,
    surfaceFreezeAspect: ((Float, Float) -> Float)?,
    stepBackAlignmentExpectedY: () -> Int,
    onViewportHeightMeasured: (Int) -> Unit,
    frameModifier: Modifier,
) {
    // Tag for the dispose effect; blank when there is no item.
    val pageTag = item?.let { EpisodeViewModel.episodeTag(it.episodeName, it.episodeNum) }.orEmpty()
    val shouldMountVideo = !coverOnly
    // Restarted on a change of page tag, mount decision or player.
    DisposableEffect(pageTag, shouldMountVideo, player) {
        ContentDisposeEffect(pageTag, shouldMountVideo, player)
    }
    val positionMs by player.currentPositionMillis.collectAsState()
    val isPlaying = player.playbackState.collectAsState().value.isPlaying
    val mediaProperties by player.mediaProperties.collectAsState()
    // Stays 0 until media properties arrive, which keeps progress at 0. Example: 30000 ms into a
    // 120000 ms episode gives 0.25; a position past the end is clamped to 1.
    val durationMs = mediaProperties?.durationMillis ?: 0L
    val likeState = episodeState.likeState
    val favoriteState = episodeState.favoriteState
    val episodeLabel = item?.let { "第${it.episodeNum}集" }.orEmpty()
    // A back gesture inside the page goes to the layout's back first; with nothing open it leaves.
    val onTopBarBack = { dispatchVerticalBack(handleBack, onBack) }
    VerticalVideoScaffold(
        modifier = Modifier.fillMaxSize(),
        video = {
            Box(
                modifier = frameModifier
                    .align(Alignment.TopCenter)
                    .clickable(
                        enabled = shouldMountVideo && !pagerSyncing,
                        indication = null,
                        interactionSource = null,
                    ) {
                        // The input controller learns of the user's toggle before the toggle
                        // action is sent.
                        danmakuInputController.onPlaybackToggledByUser()
                        onEpisodeAction(EpisodeAction.TogglePlayback)
                    },
            ) {
                if (shouldMountVideo) {
                    VideoPlayer(
                        player,
                        Modifier
                            .fillMaxSize()
                            .verticalVideoSlotShift(upwardDragRangePx, onViewportHeightMeasured)
                            .graphicsLayer {
                                // The same factor on both axes keeps the picture's proportions;
                                // the factor is 1 when no scale function is given.
                                val scale = surfaceFreezeAspect?.invoke(size.width, size.height) ?: 1f
                                scaleX = scale
                                scaleY = scale
                            },
                    )
                    // Danmaku draws only over a mounted video, and only once the playable is
                    // loaded, danmaku is enabled and theater mode is off.
                    if (playableLoaded && danmakuEnabled && !theaterMode) {
                        EpisodeDanmakuRenderLayer(danmaku = danmakuBindings, player = player, isPaused = !isPlaying)
                    }
                }
            }
        },
        topBar = {
            VerticalTopBar(
                episodeTitle = listOfNotNull(title, subtitle).filter { it.isNotBlank() }.joinToString(" "),
                definitionText = "",
                onBack = onTopBarBack,
                onClickDefinition = {},
                onClickSource = { onOpenEpisodePanel(VerticalSelectEpisodeTab.Intro) },
                onClickMore = onOpenDetail,
                showDefinition = false,
                showSource = false,
            )
        },
        sideControls = {
            VerticalActionBar(
                likeText = likeState.likeCount.toString(),
                liked = likeState.isLiked,
                commentText = commentCount.toString(),
                collectText = favoriteState.favoriteCount.toString(),
                collected = favoriteState.isFavorited,
                onClickLike = { onEpisodeAction(EpisodeAction.ToggleVideoLike) },
                onClickComment = onOpenComments,
                onClickCollect = { onEpisodeAction(EpisodeAction.ToggleFavorite) },
                showComment = commentEnabled,
            )
        },
        bottomControls = {
            // The height of this control bar is what the frame leaves room for below the video.
            Column(modifier = Modifier.fillMaxWidth().onSizeChanged { onFrameHeightMeasured(it.height) }) {
                // Title and episode label are joined with a middle dot, leaving out blank parts; a
                // tap opens the panel on the Episodes tab.
                Text(
                    text = listOf(title.orEmpty(), episodeLabel).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    style = MyukoTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenEpisodePanel(VerticalSelectEpisodeTab.Episodes) },
                )
                // A tap hands onOpenInput an opener that shows the controller's input, leaving the
                // caller to decide when it runs.
                if (danmakuInputEnabled) {
                    Text(
                        text = "发个弹幕吧",
                        color = MyukoTheme.colorScheme.textAndIconColorAverage,
                        style = MyukoTheme.typography.bodyMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenInput { danmakuInputController.showInput() } },
                    )
                }
            }
        },
        showControls = controlsVisible && shouldMountVideo,
        progressBar = {
            VerticalDraggableProgressBar(
                progress = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f,
                durationMs = durationMs,
                onSeekTo = { commit ->
                    onEpisodeAction(EpisodeAction.SeekTo(commit.positionMillis))
                    commit.settle()
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        },
    )
}
