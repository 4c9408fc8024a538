/*
 * Renders one home category as a scrolling list and decides when that list may appear and
 * prefetch. HomeContent first gives the category a saved list state, with a splash-gated cache
 * window when homeScrollCacheWindowSpec returns a spec. It then passes through up to three holds
 * in order: an empty box while the splash runs, a box that prewarms module sections, and a
 * placeholder-card skeleton after a "pop" return. Once past them, it builds a LazyColumn of
 * component-node rows, video module sections and an optional load-more footer. Side effects report
 * the list's at-top state, image refetch triggers, exposure tracking and pagination, and the small
 * top-level predicates hold the decision rules so they can be tested apart.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.effect.LazyListPaginationEffect
import com.yy.myuko.core.ui.foundation.state.LocalSaverStateManager
import com.yy.myuko.core.ui.foundation.state.rememberLazyListState
import com.yy.myuko.core.ui.foundation.state.rememberLazyListStateWithCacheWindow
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.FlingLandingState
import com.yy.myuko.core.ui.foundation.widgets.ImageIdleRefetchSignal
import com.yy.myuko.core.ui.foundation.widgets.ImageIdleRefetchTriggers
import com.yy.myuko.core.ui.foundation.widgets.LocalImageFadeModulateAlpha
import com.yy.myuko.core.ui.foundation.widgets.LocalImageIdleRefetchSignal
import com.yy.myuko.core.ui.foundation.widgets.LocalRetainShownCovers
import com.yy.myuko.core.ui.foundation.widgets.LocalSkipImageFadeIn
import com.yy.myuko.core.ui.foundation.widgets.rememberFlingLandingState
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.models.invoke
import com.yy.myuko.shared.data.home.HomeExposureConfigRepository
import com.yy.myuko.shared.data.home.HomeExposureSettle
import com.yy.myuko.shared.data.home.logHomeExposureSettleOnce
import com.yy.myuko.shared.presentation.navigation.LocalNavigationTransitioning
import com.yy.myuko.shared.presentation.navigation.NavReentryTrace
import com.yy.myuko.shared.presentation.screen.main.HomeReturnOptions
import com.yy.myuko.shared.presentation.screen.main.HomeScrollOptions
import com.yy.myuko.shared.presentation.screen.main.LocalMainTabActive
import com.yy.myuko.shared.presentation.screen.main.home.HomeChannelSwitchTrace
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.LocalHomeTemplateParams
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceMeasure
import com.yy.myuko.shared.presentation.screen.main.home.scaledBy
import com.yy.myuko.shared.presentation.screen.main.home.withTemplateParams
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalHomeBannerActive
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.VideoModuleUiModel
import com.yy.myuko.shared.presentation.screen.splash.SplashFadeGate
import com.yy.myuko.shared.presentation.widget.ListFooterRow
import com.yy.myuko.shared.presentation.widget.ListFooterState
import com.yy.myuko.shared.presentation.widget.RevealListFooterEffect
import com.yy.myuko.shared.presentation.widget.rememberFrameStageState
import com.yy.myuko.shared.presentation.widget.rememberListOverflowsViewport
import com.yy.myuko.shared.presentation.widget.film.FilmExposureVisibilityEffect
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import com.yy.myuko.shared.presentation.widget.film.ProvideFilmListTracking

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.mp.KoinPlatform

// 横幅补位期间记录列表是否停在顶部；补位结束后若曾在顶部，则滚回首项（最多 3 次）。
@Composable
fun BannerBackfillRevealEffect(
    listState: LazyListState,
    categoryId: String,
    bannersPending: Boolean,
) {
    // Keyed on categoryId, so only the pending flag seen on first composition for a category
    // counts; if banners were not pending then, the effect is skipped even if they become pending
    // later, until the category changes.
    val pendingAtEntry = remember(categoryId) { bannersPending }
    if (!pendingAtEntry) return
    // Lets the snapshotFlow below read the latest flag without restarting the LaunchedEffect on
    // every change.
    val pendingNow by rememberUpdatedState(bannersPending)
    LaunchedEffect(listState, categoryId) {
        var wasAtTop = false
        // Emits the at-top check while banners are pending and null once they are not, so first()
        // ends on null and keeps the last at-top value seen before then.
        snapshotFlow {
            if (pendingNow) {
                isAtTopWhileBannerCollapsed(
                    firstVisibleItemIndex = listState.firstVisibleItemIndex,
                    firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
                )
            } else {
                null
            }
        }.first { atTop ->
            if (atTop == null) return@first true
            // For example, index 1 with offset 0 while pending records true; a later scroll to
            // index 3 overwrites it with false.
            wasAtTop = atTop
            false
        }
        // If the user had scrolled away before backfill ended, their position is left alone.
        if (!wasAtTop) return@LaunchedEffect
        // Makes up to three attempts and waits one frame between them, in case inserted banner
        // items move the list again after the jump; it stops as soon as index 0 is first.
        repeat(3) {
            listState.scrollToItem(0)
            if (listState.firstVisibleItemIndex == 0) return@LaunchedEffect
            withFrameNanos { }
        }
    }
}

/**
 * Keys on the category so each category keeps its own scroll position, holds and exposure
 * settling.
 */
@Composable
fun HomeContent(
    categoryContent: CategoryContentUiModel,
    loadMoreCategoryId: String? = null,
    loadMoreKey: Int? = null,
    loadMoreRequested: Boolean? = null,
    contentPadding: PaddingValues = PaddingValues(),
    onEvent: (HomeUiEvent) -> Unit,
) {
    val spacing = MyukoTheme.paddings
    val hugePadding = spacing.huge
    val mediumPadding = spacing.medium
    val templateParams = LocalHomeTemplateParams.current
    val scaledLargePadding = spacing.large.scaledBy(templateParams.listDensity)
    val largePadding = spacing.large
    val scaledHugePadding = spacing.huge.scaledBy(templateParams.listDensity)
    val componentNodes = LocalComponentNode.current.children
    // Used only for the skeleton trace and for deciding whether to add the spacer above the video
    // modules.
    val renderableVideoModules =
        remember(categoryContent.categoryId, categoryContent.videoModules) {
            VideoModuleSectionsCache.process.renderable(categoryContent.categoryId, categoryContent.videoModules)
        }
    val scrollOptions = HomeScrollOptions.current
    val stateManager = LocalSaverStateManager.current
    val exposureRepository =
        remember {
            // Null when Koin is not running or has no such repository; exposure then counts as
            // allowed with source "none".
            KoinPlatform.getKoinOrNull()?.getOrNull<HomeExposureConfigRepository>()
        }
    // The fallback flow is remembered so collectAsState does not receive a new flow on each
    // recomposition.
    val exposureAllowed by remember { exposureRepository?.state ?: MutableStateFlow(true) }.collectAsState()
    // A fresh settle object per category; its resolved value, not the raw flag, drives the cache
    // window and the exposure gating below.
    val exposureSettle = remember(categoryContent.categoryId) { HomeExposureSettle() }
    val newExposureAllowed =
        exposureSettle.resolve(
            exposureAllowed,
            exposureRepository?.source ?: "none",
        )
    val cacheWindowSpec = homeScrollCacheWindowSpec(scrollOptions, newExposureAllowed)
    // Logs only after settling; the effect is keyed on the settle instance, so it is not
    // relaunched on recompositions while that instance remains.
    if (exposureSettle.isSettled()) {
        LaunchedEffect(exposureSettle) {
            logHomeExposureSettleOnce(
                newExposureAllowed,
                exposureSettle.settledSource,
                cacheWindowSpec != null,
            )
        }
    }
    val splashOverlayCompleted = LocalHomeSplashOverlayCompleted.current
    // 首帧绘制标记：由列表 drawWithContent 置位，供预取闸门判断首屏是否已绘制。
    val firstDrawn = remember { BooleanArray(1) }
    // Choosing between the two remember calls decides whether a cache window exists, and the
    // splash prefetch gate is attached only in that case; the gate reads the first-draw array
    // through a lambda because writing the array causes no recomposition.
    val listState =
        if (cacheWindowSpec != null) {
            stateManager.rememberLazyListStateWithCacheWindow(
                "HomeContent-${categoryContent.categoryId}",
                homeScrollCacheWindow(cacheWindowSpec),
            ).also {
                HomeSplashPrefetchGateEffect(
                    state = it,
                    splashOverlayCompleted = splashOverlayCompleted,
                    firstDrawn = { firstDrawn[0] },
                )
            }
        } else {
            stateManager.rememberLazyListState("HomeContent-${categoryContent.categoryId}")
        }
    val reentryTrace = NavReentryTrace.process
    BannerBackfillRevealEffect(
        listState = listState,
        categoryId = categoryContent.categoryId,
        bannersPending = categoryContent.bannersPending,
    )
    // Long-lived effects and the remembered click lambda call through this so they always reach
    // the latest onEvent.
    val currentOnEvent by rememberUpdatedState(onEvent)
    // 用户按住列表期间不视为停在顶部。
    val listPressed = remember { mutableStateOf(false) }
    // Tracked as updated state so the at-top flow sees banner changes without restarting.
    val bannerCollapsed by rememberUpdatedState(categoryContent.banners.isEmpty())
    // snapshotFlow emits only when the combined value changes; for example, index 1 with offset 0
    // counts as at top only when there are no banners, and never while a finger is down or a
    // scroll is running.
    LaunchedEffect(listState, categoryContent.categoryId) {
        snapshotFlow {
            !listPressed.value &&
                !listState.isScrollInProgress &&
                isHomeListAtTop(
                    listState.firstVisibleItemIndex,
                    listState.firstVisibleItemScrollOffset,
                    bannerCollapsed,
                )
        }.collect { atTop ->
            currentOnEvent(HomeUiEvent.ListAtTopChanged(categoryContent.categoryId, atTop))
        }
    }
    // Remembered without keys, so the callback keeps one identity across recompositions while
    // still calling the current onEvent.
    val onRecommendFilmClick: (FilmUiModel) -> Unit =
        remember {
            { film -> currentOnEvent(HomeUiEvent.FilmItemClicked(film)) }
        }
    val navigationTransitioning = LocalNavigationTransitioning.current
    // Evaluated once, on first composition; later changes to the transition flag do not recompute
    // it, and only the skeleton effect below clears it.
    var deferListForNavReturn by remember {
        mutableStateOf(
            shouldDeferHomeListForNavReturn(
                skeletonDuringNavReturn = HomeReturnOptions.current.skeletonDuringNavReturn,
                navTransitioning = navigationTransitioning.value,
                lastTriggerKind = reentryTrace.lastTriggerKind,
            ),
        )
    }
    var chromeFrameWarmed by remember { mutableStateOf(false) }
    // Holds are checked in this order: splash, then chrome-frame prewarm, then skeleton. Each
    // early return renders only a placeholder box.
    if (
        isHomeListHeldForSplash(
            splashOverlayCompleted = splashOverlayCompleted,
            splashGateCompleted = SplashFadeGate.isCompleted(),
        )
    ) {
        // remember makes the trace mark run once per entry into this branch, not on every
        // recomposition.
        remember { reentryTrace.mark("home_list_splash_hold", "category=${categoryContent.categoryId}") }
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .testTag("home_content_splash_hold"),
        )
        return
    }
    // Reaching this with the splash overlay still running means the splash gate has completed, so
    // the time is used to prewarm sections before the list is shown.
    if (holdHomeListForChromeFrame(splashOverlayCompleted, chromeFrameWarmed)) {
        remember { reentryTrace.mark("home_list_chrome_frame_hold", "category=${categoryContent.categoryId}") }
        BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxSize()
                    .testTag("home_content_chrome_frame_hold"),
        ) {
            val layoutDirection = LocalLayoutDirection.current
            // Computed the same way as availableWidth below, so the prewarm call gets the same
            // arguments the list's sections call will use.
            val prewarmWidth =
                (
                    maxWidth -
                        contentPadding.calculateStartPadding(layoutDirection) -
                        contentPadding.calculateEndPadding(layoutDirection)
                ).coerceAtLeast(0.dp)
            // Once the sections are computed, setting the flag recomposes past this hold; if the
            // splash overlay completes first, the hold ends anyway.
            LaunchedEffect(categoryContent.categoryId, categoryContent.videoModules) {
                VideoModuleSectionsCache.process.sections(
                    categoryContent.categoryId,
                    categoryContent.videoModules,
                    prewarmWidth,
                    hugePadding,
                    mediumPadding,
                )
                chromeFrameWarmed = true
            }
        }
        return
    }
    // Shows placeholder cards for at most 1500 ms, or until the navigation transition ends,
    // whichever comes first.
    if (deferListForNavReturn) {
        remember {
            reentryTrace.mark(
                "home_list_skeleton",
                "category=${categoryContent.categoryId} oldContent=${hasRenderableHomeContent(renderableVideoModules)}",
            )
        }
        // withTimeoutOrNull returns null on timeout, and the swap runs either way.
        LaunchedEffect(Unit) {
            withTimeoutOrNull(1500L) {
                snapshotFlow { navigationTransitioning.value }.first { !it }
            }
            reentryTrace.mark("home_list_skeleton_swap", "category=${categoryContent.categoryId}")
            deferListForNavReturn = false
        }
    } else {
        remember { reentryTrace.mark("home_list_compose_start", "category=${categoryContent.categoryId}") }
    }
    // Also read inside the draw lambda, so the first-draw mark waits until real cards replace the
    // placeholders.
    val showFilmCardPlaceholder = deferListForNavReturn
    // A null footer means no footer row and no failed-footer reveal.
    val footer = LocalHomeLoadMoreFooter.current
    val listOverflowsViewport = rememberListOverflowsViewport(listState)
    val imageIdleRefetchSignal = remember(categoryContent.categoryId) { ImageIdleRefetchSignal() }
    // The viewport height is read lazily through the lambda, so it reflects the current layout.
    val flingLanding =
        rememberFlingLandingState({ listState.layoutInfo.viewportSize.height.toFloat() })
    HomeImageIdleRefetchTriggers(
        signal = imageIdleRefetchSignal,
        listState = listState,
        flingLanding = flingLanding,
    )
    // True when the option asks for it or a cache window is active, since prefetched rows are not
    // necessarily on screen.
    val exposureByVisibility =
        homeExposureVisibilityGated(
            options = scrollOptions,
            cacheWindowActive = newExposureAllowed,
        )
    ProvideFilmListTracking("home_recommend", exposureByVisibility) {
        // LocalRetainShownCovers is always true for this list, while the fade settings come from
        // the scroll options.
        CompositionLocalProvider(
            LocalHomeFilmCardPlaceholder provides showFilmCardPlaceholder,
            LocalSkipImageFadeIn provides scrollOptions.noFadeIn,
            LocalImageFadeModulateAlpha provides scrollOptions.fadeModulateAlpha,
            LocalRetainShownCovers provides true,
            LocalImageIdleRefetchSignal provides imageIdleRefetchSignal,
        ) {
            // Provides maxWidth, which the module sections are laid out against.
            BoxWithConstraints {
                val layoutDirection = LocalLayoutDirection.current
                // For example, maxWidth 400dp with 16dp start and end padding gives 368dp; a
                // negative result is clamped to 0dp.
                val availableWidth =
                    (
                        maxWidth -
                            contentPadding.calculateStartPadding(layoutDirection) -
                            contentPadding.calculateEndPadding(layoutDirection)
                    ).coerceAtLeast(0.dp)
                // The list drops the end side of its contentPadding (withoutEnd below), and each
                // row applies this inset itself.
                val scrollContentEndInset = homeRowEndInsetOf(contentPadding, layoutDirection)

                // Recomputed when the category, modules, width, paddings or template params
                // change; the sections are then adjusted by the template params.
                val videoModules =
                    remember(
                        categoryContent.categoryId,
                        categoryContent.videoModules,
                        availableWidth,
                        hugePadding,
                        mediumPadding,
                        templateParams,
                    ) {
                        VideoModuleSectionsCache.process
                            .sections(
                                categoryContent.categoryId,
                                categoryContent.videoModules,
                                availableWidth,
                                hugePadding,
                                mediumPadding,
                            ).withTemplateParams(
                                templateParams,
                                availableWidth,
                                hugePadding,
                                mediumPadding,
                            )
                    }
                VideoModuleTextPrewarmEffect(videoModules)

                // After the splash is revealed, every module shows. Before that, the staged frame
                // count is used; for example, 2 of 6 gives 2, and 9 of 6 is clamped to 6.
                val stagedFirstScreenCount =
                    stagedFirstScreenSectionCount(
                        splashOverlayCompleted,
                        rememberFrameStageState(categoryContent.categoryId, 1, videoModules.size).intValue,
                        videoModules.size,
                    )
                // Keeps the same list instance when nothing is cut off, and otherwise takes a
                // prefix.
                val visibleVideoModules =
                    remember(videoModules, stagedFirstScreenCount) {
                        if (stagedFirstScreenCount >= videoModules.size) {
                            videoModules
                        } else {
                            videoModules.take(stagedFirstScreenCount)
                        }
                    }
                if (exposureByVisibility) {
                    // Groups are built from all modules, not only the staged visible prefix.
                    val exposureGroups = remember(videoModules) { filmExposureGroups(videoModules) }
                    FilmExposureVisibilityEffect(listState, exposureGroups)
                }

                LazyColumn(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .nestedScroll(flingLanding.connection)
                            .testTag("home-content-list")
                            .homeTraceMeasure("Home:List.measure")
                            .pointerInput(Unit) {
                                // Observes the Initial pass so presses are seen before children
                                // consume them; the loop runs until the pointer input is
                                // cancelled.
                                awaitPointerEventScope {
                                    while (true) {
                                        val event = awaitPointerEvent(PointerEventPass.Initial)
                                        // True while any pointer is down, which suppresses the
                                        // at-top signal.
                                        listPressed.value = event.changes.any { it.pressed }
                                    }
                                }
                            }.drawWithContent {
                                // Content is drawn first; the mark below runs once per composition
                                // of this screen, because the array is remembered.
                                drawContent()
                                // Skipped while placeholders are shown, so the trace and the
                                // first-screen prefetch gate react only to real content.
                                if (!showFilmCardPlaceholder && !firstDrawn[0]) {
                                    firstDrawn[0] = true
                                    val visibleSize = listState.layoutInfo.visibleItemsInfo.size
                                    reentryTrace.mark(
                                        "home_list_first_draw",
                                        "category=${categoryContent.categoryId} visibleItems=$visibleSize",
                                    )
                                    HomeChannelSwitchTrace.process.onCategoryFirstDraw(categoryContent.categoryId, visibleSize)
                                }
                            },
                    state = listState,
                    contentPadding = contentPadding.withoutEnd(layoutDirection),
                ) {
                    // Keys are read by index alongside componentNodes.
                    val childKeys = HomeListKeys.contentChildren(componentNodes)
                    componentNodes.forEachIndexed { index, node ->
                        item(childKeys[index], "home-content-child-${node.type}") {
                            HomeContentChildRow(
                                isHomeFullWidthChildType(node.type),
                                scrollContentEndInset,
                                Modifier.homeTraceMeasure("Home:Child:", node.type),
                            ) {
                                node.invoke()
                            }
                        }
                    }
                    // The spacer appears only between header children and at least one renderable
                    // video module.
                    if (shouldInsertVideoModulesTopSpacing(componentNodes.isNotEmpty(), renderableVideoModules)) {
                        item("home-content-video-modules-spacing", "video-module-spacer") {
                            Spacer(Modifier.height(scaledHugePadding))
                        }
                    }
                    // Only the staged prefix is emitted, so before the splash is revealed the list
                    // grows frame by frame.
                    videoModuleSectionsLazyItems(
                        visibleVideoModules,
                        hugePadding,
                        mediumPadding,
                        scaledLargePadding,
                        largePadding,
                        scaledHugePadding,
                        scrollContentEndInset,
                        onRecommendFilmClick,
                    )
                    // An End footer shows only when the list overflows the viewport, so short
                    // lists do not end with a footer row; Failed and other states always show.
                    if (footer != null && (footer.state != ListFooterState.End || listOverflowsViewport)) {
                        item("home-load-more-failed-footer", "home-load-more-failed-footer") {
                            ListFooterRow(
                                footer.state,
                                Modifier
                                    .padding(end = scrollContentEndInset)
                                    .testTag("home_load_more_failed_bar"),
                                footer.onRetry,
                            )
                        }
                    }
                }
                // Active only in the Failed state, and it targets the footer item by its key.
                RevealListFooterEffect(
                    listState,
                    footer?.state == ListFooterState.Failed,
                    "home-load-more-failed-footer",
                )
                // Pagination runs only when the request is for this category; key(loadMoreKey)
                // discards the effect and starts a new one whenever the key changes.
                if (loadMoreCategoryId == categoryContent.categoryId && loadMoreRequested == true) {
                    key(loadMoreKey) {
                        // The threshold depends on the columns of the first guess grid, with 3
                        // used when there is none.
                        val guessColumns =
                            videoModules
                                .filterIsInstance<VideoModuleSection.Grid>()
                                .firstOrNull { it.isGuess }
                                ?.columns ?: 3
                        LazyListPaginationEffect(
                            listState,
                            homeGuessPaginationThreshold(guessColumns),
                        ) {
                            // Fires a load-more request for this category when the threshold is
                            // reached.
                            onEvent(HomeUiEvent.LoadMoreRequested(categoryContent.categoryId))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Feeds scroll state to the fling-landing tracker and the image refetch triggers for one list.
 */
@Composable
private fun HomeImageIdleRefetchTriggers(
    signal: ImageIdleRefetchSignal,
    listState: LazyListState,
    flingLanding: FlingLandingState,
) {
    LaunchedEffect(listState, flingLanding) {
        // Forwards each change of scroll-in-progress, so the tracker knows when a fling starts and
        // ends.
        snapshotFlow { listState.isScrollInProgress }
            .collect { scrolling ->
                flingLanding.onScrollInProgressChanged(scrolling)
            }
    }
    // Banner activity counts only while both the banner and the main tab are active.
    val bannerActive = LocalHomeBannerActive.current && LocalMainTabActive.current
    ImageIdleRefetchTriggers(
        signal,
        { listState.isScrollInProgress },
        bannerActive,
        isFlungAtTop = { flingLanding.isNearLanding },
    )
}

/**
 * Opens the splash prefetch gate once the splash overlay completes. If the prefetch window was
 * closed when the list state was created, it later fills the cache window once.
 */
@Composable
fun HomeSplashPrefetchGateEffect(
    state: LazyListState,
    splashOverlayCompleted: Boolean,
    firstDrawn: () -> Boolean = { true },
) {
    // 进入时预取窗口尚未打开，则在启动页完成后补一次缓存窗口填充。
    val refillPending = remember(state) {
        // Decided once per list state; true means the window was closed at entry, so one cache
        // refill is owed after the splash.
        booleanArrayOf(!isHomePrefetchWindowOpen(splashOverlayCompleted || HomeSplashPrefetchGate.isOpen(), HomeFirstScreenPrefetchGate.isOpen()))
    }
    val currentFirstDrawn by rememberUpdatedState(firstDrawn)
    // Runs after every successful composition, so the gate opens on the first composition after
    // the overlay completes.
    SideEffect {
        if (splashOverlayCompleted) {
            HomeSplashPrefetchGate.open()
        }
    }
    // Restarts when splashOverlayCompleted changes; it returns at once before completion or when
    // no refill is owed.
    LaunchedEffect(state, splashOverlayCompleted) {
        if (!splashOverlayCompleted || !refillPending[0]) return@LaunchedEffect
        HomeSplashPrefetchGate.open()
        if (!HomeFirstScreenPrefetchGate.isOpen()) {
            awaitFirstScreenThenOpenGate(currentFirstDrawn)
        }
        // Suspends until the list can scroll forward and is idle, so the nudge neither fights a
        // user scroll nor has nowhere to move.
        snapshotFlow { state.canScrollForward && !state.isScrollInProgress }.first { it }
        // Cleared before the refill so a later restart of this effect does not refill again.
        refillPending[0] = false
        state.refillCacheWindowAfterSplash()
    }
}

// 逐帧等待首屏绘制，满足条件（或超过 3 秒）后打开首屏预取闸门。
private suspend fun awaitFirstScreenThenOpenGate(firstDrawn: () -> Boolean) {
    // Times from the first awaited frame; 3_000_000_000 ns is 3 seconds.
    val startNanos = withFrameNanos { it }
    var frameNanos = startNanos
    var drawnFrames = 0
    while (true) {
        val drawn = firstDrawn()
        val timedOut = frameNanos - startNanos >= 3_000_000_000L
        // The opening rule, including how many drawn frames are required, belongs to
        // shouldOpenFirstScreenPrefetchGate; here drawnFrames counts frames that passed after the
        // first draw was seen.
        if (shouldOpenFirstScreenPrefetchGate(drawn, drawnFrames, timedOut)) {
            HomeFirstScreenPrefetchGate.open()
            return
        }
        // Another caller may have opened the gate, in which case polling stops.
        if (HomeFirstScreenPrefetchGate.isOpen()) return
        frameNanos = withFrameNanos { it }
        if (drawn) {
            drawnFrames++
        }
    }
}

/**
 * An empty list gives false, which the skeleton trace records as oldContent=false.
 */
fun hasRenderableHomeContent(renderableVideoModules: List<VideoModuleUiModel>): Boolean =
    renderableVideoModules.isNotEmpty()

/**
 * Visibility-based exposure is forced whenever a cache window would be used.
 */
fun homeExposureVisibilityGated(
    options: HomeScrollOptions,
    cacheWindowActive: Boolean,
): Boolean = options.exposureByVisibility || homeScrollCacheWindowSpec(options, cacheWindowActive) != null

/**
 * Rebuilt only when the spec changes, and wrapped so the window takes part in the splash prefetch
 * gating.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun homeScrollCacheWindow(spec: HomeCacheWindowSpec): LazyLayoutCacheWindow =
    remember(spec) {
        SplashGatedCacheWindow(LazyLayoutCacheWindow(ahead = spec.aheadDp.dp, behind = spec.behindDp.dp))
    }

/**
 * Wide wins first with HomeCacheWindowSpec(600, 250, true). Otherwise there is no window when
 * cacheWindow is off and either exposure is not allowed or noCacheWindow is set. For example,
 * cacheWindow off, exposure allowed and noCacheWindow off gives HomeCacheWindowSpec(500, 250,
 * false).
 */
fun homeScrollCacheWindowSpec(
    options: HomeScrollOptions,
    newExposureAllowed: Boolean,
): HomeCacheWindowSpec? {
    if (options.cacheWindowWide) {
        return HomeCacheWindowSpec(600, 250, true)
    }
    if (!options.cacheWindow && (!newExposureAllowed || options.noCacheWindow)) {
        return null
    }
    return HomeCacheWindowSpec(500, 250, false)
}

/**
 * With banners, only index 0 at offset 0 is the top; with banners collapsed, index 1 at offset 0
 * also counts.
 */
fun isHomeListAtTop(
    firstVisibleItemIndex: Int,
    firstVisibleItemScrollOffset: Int,
    bannerCollapsed: Boolean,
): Boolean {
    if (bannerCollapsed) {
        return isAtTopWhileBannerCollapsed(firstVisibleItemIndex, firstVisibleItemScrollOffset)
    }
    return firstVisibleItemIndex == 0 && firstVisibleItemScrollOffset == 0
}

/**
 * Nudges the list 1px forward and back to trigger the cache window's fill, with no net change in
 * position; it returns false without moving when a scroll is in progress or nothing lies ahead.
 */
fun LazyListState.refillCacheWindowAfterSplash(): Boolean {
    if (isScrollInProgress) return false
    if (!canScrollForward) return false
    dispatchRawDelta(1f)
    dispatchRawDelta(-1f)
    return true
}

/**
 * The splash being revealed overrides staging; otherwise the revealed count is clamped to
 * 0..total.
 */
fun stagedFirstScreenSectionCount(
    splashRevealed: Boolean,
    revealedModuleCount: Int,
    totalModuleCount: Int,
): Int {
    if (splashRevealed) return totalModuleCount
    return revealedModuleCount.coerceIn(0, totalModuleCount)
}

/**
 * True only when the skeleton option is on, a transition is running and the last navigation
 * trigger was "pop".
 */
fun shouldDeferHomeListForNavReturn(
    skeletonDuringNavReturn: Boolean,
    navTransitioning: Boolean,
    lastTriggerKind: String,
): Boolean {
    return skeletonDuringNavReturn && navTransitioning && lastTriggerKind == "pop"
}

/**
 * Both header children and a non-empty module list are required.
 */
fun shouldInsertVideoModulesTopSpacing(
    hasChildren: Boolean,
    videoModules: List<VideoModuleUiModel>,
): Boolean = hasChildren && videoModules.isNotEmpty()

/**
 * The prewarm hold lasts until the splash overlay completes or the sections are warmed.
 */
fun holdHomeListForChromeFrame(
    splashOverlayCompleted: Boolean,
    chromeFrameWarmed: Boolean,
): Boolean = !splashOverlayCompleted && !chromeFrameWarmed

/**
 * Index 0 or 1 at offset 0 counts; index 1 at offset 4, or index 2, does not.
 */
fun isAtTopWhileBannerCollapsed(
    firstVisibleItemIndex: Int,
    firstVisibleItemScrollOffset: Int,
): Boolean = firstVisibleItemIndex <= 1 && firstVisibleItemScrollOffset == 0

/**
 * The list is held only while neither the splash overlay nor the splash gate has completed.
 */
fun isHomeListHeldForSplash(
    splashOverlayCompleted: Boolean,
    splashGateCompleted: Boolean,
): Boolean = !splashOverlayCompleted && !splashGateCompleted
