/*
 * Builds the home screen by reading the HomeState published in the dynamic-layout binds, mapping
 * it to a scaffold state, and laying out a category header above a horizontal pager with one page
 * per category. There are two layouts: a plain column with the header on top, and an immersive one
 * in which a SubcomposeLayout stacks a banner backdrop, the pager body and the header. In the
 * immersive layout, the current page's banner report drives the header tone, the status bar icons
 * and the window backdrop. Each page wraps its content in a pull-to-refresh and load-more layout,
 * cross-fades between a shimmering skeleton, an error view and the content, and floats stale and
 * slow-loading tips on top. User actions leave only as HomeAction values through onEvent or
 * onAction, while the page index and pagination flags are written back into the binds.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.business.skins.ui.LocalSkinsConfig
import com.yy.myuko.business.skins.ui.isSkinsApplicable
import com.yy.myuko.core.system.util.MonoTasker
import com.yy.myuko.core.ui.foundation.effect.OnPagerSettledEffect
import com.yy.myuko.core.ui.foundation.effect.StatusBarIconsAppearance
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.state.LocalSaverStateManager
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.EdgeDisplayState
import com.yy.myuko.core.ui.foundation.widgets.LoadLayoutState
import com.yy.myuko.core.ui.foundation.widgets.LocalLoadingAnimationsEnabled
import com.yy.myuko.core.ui.foundation.widgets.LodeEdge
import com.yy.myuko.core.ui.foundation.widgets.SkeletonColors
import com.yy.myuko.core.ui.foundation.widgets.SkeletonShimmerBandWidth
import com.yy.myuko.core.ui.foundation.widgets.SkeletonShimmerEasing
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.shared.presentation.screen.main.LocalMainTabActive
import com.yy.myuko.shared.presentation.screen.main.LocalSideNavStatusBarBand
import com.yy.myuko.shared.presentation.screen.main.home.CategoriesLoadState
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.HomeState
import com.yy.myuko.shared.presentation.screen.main.home.HomeTabEntryCounter
import com.yy.myuko.shared.presentation.screen.main.home.LocalHomeTabReselectEvents
import com.yy.myuko.shared.presentation.screen.main.home.LocalHomeVipDockState
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerBackdropLayer
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerHeaderAppearance
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerOverlayReport
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalBannerHeaderColors
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalHomeBannerActive
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalHomeBannerRefreshEpoch
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.headerAppearance
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceBackend
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceMeasure
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.GuideUiModel
import com.yy.myuko.shared.presentation.widget.AppEdgeIndicator
import com.yy.myuko.shared.presentation.widget.ListFooterState
import com.yy.myuko.shared.presentation.widget.SlowLoadingTip
import com.yy.myuko.shared.presentation.widget.StaleContentBar
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.dynamic.MaskBlurPreviewDebug
import com.yy.myuko.shared.presentation.widget.dynamic.MaskBlurPreviewOverlay
import com.yy.myuko.shared.presentation.widget.rememberStaleBarGate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Cross-fades a page between skeleton, error and content. The contentKey maps Idle and Loading to
 * one key and every Content subtype to another. So Loading to Content fades, while Loaded,
 * Refreshing and LoadingMore replace each other in place without a fade.
 */
@Composable
private fun CategoryContentAnimated(
    state: CategoryContentState,
    model: CategoryContentUiModel?,
    content: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    onRetry: () -> Unit,
) {
    // A theme that defines no feed fade spec falls back to a default spring, separately for
    // fade-in and fade-out.
    val fadeInSpec = MyukoTheme.motionScheme.feedItemFadeInSpec ?: spring()
    val fadeOutSpec = MyukoTheme.motionScheme.feedItemFadeOutSpec ?: spring()
    // When a debug hold is configured, the skeleton is shown first and the cross-fading content
    // only appears after the hold ends.
    DebugSkeletonHold {
        AnimatedContent(
            targetState = state,
            transitionSpec = { fadeIn(fadeInSpec) togetherWith fadeOut(fadeOutSpec) },
            label = "CategoryContent",
            contentKey = { target -> target.contentKey },
        ) { target ->
            when (target) {
                is CategoryContentState.Idle,
                is CategoryContentState.Loading,
                -> CategoryLoadingContent()

                is CategoryContentState.Error -> CategoryErrorContent(target.message, onRetry)

                is CategoryContentState.Content -> {
                    // The Content branch draws from the model argument, the latest one, not from
                    // the target state. With a null model the branch renders nothing, so the page
                    // stays blank rather than returning to the skeleton.
                    if (model != null) {
                        content(model, model.banners)
                    }
                }
            }
        }
    }
}

@Composable
private fun CategoryErrorContent(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // An empty message falls back to the placeholder's default text
        StatusPlaceholder(StatusState.Error(onRetry, message.ifEmpty { null }))
    }
}

/**
 * Draws the loading skeleton: a banner placeholder and three video modules that all share one
 * shimmer. The shimmer is provided once through LocalHomeSkeletonShimmer. Each SkeletonBlock
 * places the band relative to its own window offset, so the highlight sweeps continuously across
 * blocks instead of restarting inside each one.
 */
@Composable
fun CategoryLoadingContent(modifier: Modifier = Modifier) {
    // Block and highlight colors are picked by whether the resolved dark mode is Dark.
    val isDark = LocalActualDarkMode.current == ActualDarkMode.Dark
    val blockColor = SkeletonColors.block(isDark)
    val shimmerColor = SkeletonColors.shimmerOverBlock(isDark)
    // Progress runs from 0 to 1 over 1500 ms after a 200 ms delay, and restarts from 0 each cycle.
    // With loading animations disabled it stays at 0. That parks the band just before the sweep
    // origin, so blocks at or past the origin along the sweep show only the base color.
    val progress: State<Float> =
        if (LocalLoadingAnimationsEnabled.current) {
            rememberInfiniteTransition("HomeSkeleton").animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(1500, 200, SkeletonShimmerEasing),
                    RepeatMode.Restart,
                ),
                label = "HomeSkeletonProgress",
            )
        } else {
            remember { mutableFloatStateOf(0f) }
        }
    val density = LocalDensity.current
    // Holds the container's position in the root. It is written after layout by
    // onGloballyPositioned and handed to the shimmer as its reference point.
    val originHolder = remember { mutableStateOf(Offset.Zero) }
    val paddingStart = MyukoTheme.paddings.huge
    val paddingEnd = MyukoTheme.paddings.huge
    val paddingTop = MyukoTheme.paddings.medium
    val paddingBottom = MyukoTheme.paddings.large
    // The container's max size sets the sweep length. For a 360×640 dp container at density 2 it
    // is 720·0.8192 + 1280·0.5736 ≈ 1324 px. These factors are the same cosine and sine that
    // SkeletonBlock projects with, so the band crosses the whole container.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Length of the container projected onto the shimmer's diagonal sweep direction
        val sweepLengthPx = with(density) { maxWidth.toPx() } * 0.8192f +
            with(density) { maxHeight.toPx() } * 0.5736f
        val halfBandPx = with(density) { SkeletonShimmerBandWidth.toPx() } / 2f
        // The shimmer is rebuilt only when a size, a color or the progress state object changes.
        // The progress value itself is read at draw time, so each animation frame redraws the
        // blocks without recomposing them.
        val shimmer = remember(sweepLengthPx, halfBandPx, blockColor, shimmerColor, progress) {
            HomeSkeletonShimmer(progress, originHolder, sweepLengthPx, halfBandPx, blockColor, shimmerColor)
        }
        // The measured max sizes are copied into plain values so the nested layout lambdas below
        // size the box to exactly the container.
        val containerWidth = maxWidth
        val containerHeight = maxHeight
        CompositionLocalProvider(LocalHomeSkeletonShimmer provides shimmer) {
            // The outer box takes the full container size before padding, so the recorded origin
            // is the container's top-left corner rather than the padded content's.
            Box(
                modifier = Modifier
                    .size(containerWidth, containerHeight)
                    .onGloballyPositioned { coordinates ->
                        originHolder.value = coordinates.positionInRoot()
                    }
                    .padding(
                        start = paddingStart,
                        end = paddingEnd,
                        top = paddingTop,
                        bottom = paddingBottom,
                    ),
            ) {
                // The box already carries the page padding, so the modules inside add none.
                categoryLoadingContentBody(
                    spacing = paddingBottom,
                    bodyHeight = remember { mutableStateOf(Offset.Zero) },
                    bannerWidth = containerWidth,
                    bannerHeight = containerHeight,
                    videoWidth = 0.dp,
                    videoHeight = MyukoTheme.paddings.medium,
                    videoSpacing = MyukoTheme.paddings.medium,
                )
            }
        }
    }
}

/**
 * Lays out the skeleton body: a banner, then three video modules, in a vertically scrollable
 * column separated by spacing. bodyHeight receives the column's window offset after every layout.
 */
@Composable
private fun categoryLoadingContentBody(
    spacing: Dp,
    bodyHeight: MutableState<Offset>,
    bannerWidth: Dp,
    bannerHeight: Dp,
    videoWidth: Dp,
    videoHeight: Dp,
    videoSpacing: Dp
) {
    Column(
        modifier = Modifier.fillMaxSize().onGloballyPositioned { coordinates ->
            bodyHeight.value = coordinates.localToWindow(Offset.Zero)
        }.verticalScroll(rememberScrollState()).padding(bottom = MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start
    ) {
        // The banner is sized from the full container width, not the padded one; SkeletonBanner
        // subtracts the horizontal page padding itself.
        SkeletonBanner(screenWidth = bannerWidth, screenHeight = bannerHeight)
        // Indices 0, 1 and 2 each select a different width palette inside SkeletonVideoModule, so
        // the three modules do not look identical.
        repeat(3) { index ->
            SkeletonVideoModule(
                index = index,
                horizontalPadding = videoWidth,
                itemSpacing = videoHeight,
                blockSpacing = videoSpacing
            )
        }
    }
}

// Shows the loading skeleton for holdMillis before switching to the real content.
@Composable
fun DebugSkeletonHold(
    holdMillis: Long = HomeSkeletonDebug.INSTANCE.holdMillis,
    content: @Composable () -> Unit
) {
    // A zero or negative hold skips the timer entirely and renders the content directly.
    if (holdMillis <= 0L) {
        content()
        return
    }
    // The hold flag and its timer are keyed to nothing. The hold therefore runs once, when this
    // first enters composition, and later changes to holdMillis do not restart it.
    val holding = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(holdMillis)
        holding.value = false
    }
    if (holding.value) {
        CategoryLoadingContent()
    } else {
        content()
    }
}

/**
 * Chooses what fills the area under the header from the category-list state: the skeleton while
 * categories load, an error with retry, or the pager once they are loaded. In the loading and
 * error states, a top padding from the immersive insets keeps those views below an overlaid
 * header. The loaded pager instead receives the header height and applies insets per page.
 */
@Composable
private fun HomeCategoriesArea(
    categoriesLoadState: CategoriesLoadState,
    pagerState: PagerState,
    categories: List<CategoryUiModel>,
    categorySelectedIndex: Int,
    bindsValue: BindsValue,
    maxWidth: Dp,
    maxHeight: Dp,
    homeState: HomeScaffoldState,
    categoryContents: Map<String, @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    bottomInset: Float,
    onAction: (HomeAction) -> Unit,
    immersiveLayout: HomeImmersiveLayout = HomeImmersiveLayout.None,
    immersiveContentTopPaddingDp: Dp = 0.dp
) {
    // Insets are computed for no particular category and without overlay, because this padding is
    // only applied to the skeleton and error views.
    val contentInsets = homeImmersivePageInsets(
        layout = immersiveLayout,
        categoryId = null,
        shouldUseOverlay = false,
        spacing = immersiveContentTopPaddingDp
    )
    val contentTopModifier = if (contentInsets.content > 0.dp) {
        Modifier.padding(top = contentInsets.content)
    } else {
        Modifier
    }

    // Retrying from this error reloads the whole category list, not a single page.
    when (categoriesLoadState) {
        is CategoriesLoadState.Loading -> CategoryLoadingContent(
            modifier = contentTopModifier
        )
        is CategoriesLoadState.Error -> CategoryErrorContent(
            message = categoriesLoadState.message,
            onRetry = { onAction(HomeAction.RetryLoadCategories) },
            modifier = contentTopModifier
        )
        is CategoriesLoadState.Loaded -> HomeLoadedContent(
            state = pagerState,
            categories = categories,
            categoryIndex = categorySelectedIndex,
            value = bindsValue,
            maxWidth = maxWidth,
            maxHeight = maxHeight,
            categoryContents = homeState.categoryContents,
            guide = homeState.guide,
            contents = categoryContents,
            defaultContent = defaultContent,
            headerHeight = immersiveContentTopPaddingDp.value,
            onEvent = onAction,
            immersiveLayout = immersiveLayout,
            bottomInset = bottomInset.dp,
        )
    }
}

/**
 * Builds one category page from three parts. The first is a backdrop layer that fades out once
 * content is loaded. The second is a pull-to-refresh and load-more layout around the animated
 * content. The third is a pair of floating stale and slow-loading tips on top. The pull phase and
 * refresh token are kept per category id and reset when the id changes, and pulls, load-more and
 * tips all require the page to be the visible one.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
internal fun HomeCategoryPage(
    categoryId: String,
    /** 当前分类页是否是用户正在查看的页面。 */
    isVisible: Boolean,
    contentState: CategoryContentState,
    loadEdgeInset: Dp = 0.dp,
    renderer: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    onEvent: (HomeAction) -> Unit,
    /** content 用于背景层顶部留白，overlay 用于提示条与加载边缘的顶部留白。 */
    insets: HomeImmersivePageInsets = HomeImmersivePageInsets.Zero,
    /** false 时隐藏内容同步提示与首次加载慢提示。 */
    showStale: Boolean = true,
) {
    // 仅活动 tab 才参与提示判定。
    val mainTabActive = LocalMainTabActive.current
    // 进入计数随活动状态变化，与分类 id 一起作为提示门闩的键。
    val tabEntry = remember(categoryId) { HomeTabEntryCounter() }.entryFor(mainTabActive)
    // Null unless the state is one of the Content subtypes.
    val content = contentState.contentOrNull()
    // Only the Refreshing subtype counts as a running content refresh. It feeds the pull phase and
    // blocks new pulls through the gate below.
    val isContentRefreshing = contentState is CategoryContentState.Content.Refreshing
    // 下拉刷新阶段，切换分类时重置。
    val pullRefreshPhaseState = remember(categoryId) { mutableStateOf(HomePullRefreshPhase.Idle) }
    // Delegated to the same state object that handlePullRelease receives, so writes from the
    // effects and from a pull land in one place.
    var pullRefreshPhase by pullRefreshPhaseState
    // 每次下拉刷新递增的刷新令牌（横幅刷新轮次），切换分类时重置。
    val pullRefreshToken = remember(categoryId) { mutableIntStateOf(0) }

    // Each change of the refreshing flag, including the value at first composition, is fed into
    // the phase so that showsRefreshing can follow refreshes as they start and end.
    LaunchedEffect(isContentRefreshing) {
        pullRefreshPhase = pullRefreshPhase.onContentRefreshingChanged(isContentRefreshing)
    }

    // 等待开始的阶段在宽限期后过期。
    LaunchedEffect(pullRefreshPhase) {
        // The effect is keyed on the phase, so any phase change cancels a pending grace timer.
        // Only AwaitingStart arms the timer, and if that phase is still current after 1000 ms it
        // is advanced through onStartGraceExpired.
        if (pullRefreshPhase == HomePullRefreshPhase.AwaitingStart) {
            delay(1000L)
            pullRefreshPhase = pullRefreshPhase.onStartGraceExpired()
        }
    }

    // The layout's load-more flag is on only while a LoadingMore request is in flight.
    val isLoadingMore = contentState is CategoryContentState.Content.LoadingMore
    val isGuessYouLikeLoadEnabled = contentState is CategoryContentState.Content
    val loaded = contentState as? CategoryContentState.Content
    // The guess-you-like footer needs this page to be visible and a Content state with a guess
    // module and more items. For example, a visible Content page with hasGuessModule true and
    // hasMore false gets no footer and no bottom loading.
    val hasGuessYouLikeFooter = isVisible &&
        loaded != null &&
        loaded.hasGuessModule &&
        loaded.hasMore
    // Load-more callbacks are offered only on the visible page and only when the Content state's
    // canLoadMore allows it.
    val canLoadMore = isVisible &&
        loaded != null &&
        loaded.canLoadMore
    // 仅在有猜你喜欢模块且还有更多时启用底部加载。
    val loadLayoutState = rememberLoadLayoutState(
        isEnableLoadMore = hasGuessYouLikeFooter,
    )
    // With a skin applied, the loading backdrop gradient is skipped entirely.
    val activeSkins = LocalSkinsConfig.current
    val isSkinsActive = activeSkins.isSkinsApplicable()
    // The overlay inset pushes the floating stale bar and slow tip below an overlaid header.
    val baseModifier =
        Modifier
            .let { m ->
                if (insets.overlay > 0.dp) {
                    m.padding(top = insets.overlay)
                } else {
                    m
                }
            }
    // 背景层：按 content inset 留出顶部空间，并叠加刷新/加载背景。
    val backdropModifier =
        Modifier
            .fillMaxSize()
            .let { m ->
                if (insets.content > 0.dp) {
                    m.padding(top = insets.content)
                } else {
                    m
                }
            }
            .testTag("home-category-background-layer")
            .homeRefreshLoadBackground(
                isSkinsActive,
                contentState,
                loadLayoutState,
            )

    // The backdrop and the content share one box. The floating tips come after the content and are
    // aligned to its top centre, so they draw above it.
    Box(
        modifier = backdropModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The spinner follows the pull phase rather than the content state directly, so it can
        // show between an accepted pull and the start of the refresh.
        VerticalPullTLoadLayout(
            isRefreshing = pullRefreshPhase.showsRefreshing,
            onRefresh = {
                // A pull is taken only on the visible page and while no refresh is running. The
                // token is bumped for each accepted pull, so the banners refresh with the content.
                handlePullRelease(
                    canPull = isVisible && HomePullRefreshGate.canStart(isContentRefreshing),
                    released = false,
                    onAction = onEvent,
                    categoryId = categoryId,
                    epoch = pullRefreshToken,
                    phase = pullRefreshPhaseState,
                )
            },
            modifier = Modifier
                .fillMaxSize()
                .testTag("home-category-visual-content-layer"),
            isEnableLoadMore = isLoadingMore,
            onLoadMore = if (canLoadMore) {
                // The callback is remembered per state, handler and id. A new content state yields
                // a new lambda, which applies the failure check to that state.
                remember(contentState, onEvent, categoryId) {
                    { loadMoreCategory(contentState, onEvent, categoryId) }
                }
            } else {
                null
            },
            showFooterWhenDisabled = isGuessYouLikeLoadEnabled,
            loadLayoutState = loadLayoutState,
            loadFooter = { _, displayState, totalHeight ->
                AppEdgeIndicatorLayer(
                    edgeOffset = loadEdgeInset.value,
                    modifier = baseModifier,
                    lodeEdge = LodeEdge.Bottom,
                    displayState = displayState,
                    size = totalHeight,
                )
            },
        ) {
            // The token state object, not its value, is passed down, so the epoch is read where it
            // is provided to the banners.
            homeCategoryPageContent(
                onAction = onEvent,
                categoryId = categoryId,
                hasLoadMore = hasGuessYouLikeFooter,
                state = contentState,
                refreshEpoch = pullRefreshToken,
                model = content,
                contentSlot = renderer,
            )
        }
        // 活动 tab、页面可见且正在展示旧内容时请求展示过期提示条。
        val staleBarRequested = isVisible && showStale && mainTabActive && contentState.isShowingStaleContent()
        // The stale bar's refresh sends the same forced Refresh as a pull, but does not bump the
        // pull token or change the phase.
        val staleBarRefresh = remember(onEvent, categoryId) {
            { refreshCategory(onEvent, categoryId) }
        }
        // The gate is keyed by the pair of category id and tab entry, so entering the tab again or
        // switching category gives the gate a new key.
        StaleContentBar(
            isRequested = staleBarRequested,
            onRefresh = staleBarRefresh,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .then(baseModifier)
                .testTag("home_stale_content_bar"),
            gate = rememberStaleBarGate(categoryId to tabEntry),
            floating = true,
        )
        // 首次加载时展示慢加载提示。
        SlowLoadingTip(
            isRequested = isVisible && showStale && contentState.isFirstLoading(),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .then(baseModifier)
                .testTag("home_slow_loading_tip"),
            floating = true,
        )
    }
}

/**
 * A dynamic local, so readers recompose when a page switches its footer. Null means the page shows
 * no load-more footer.
 */
internal val LocalHomeLoadMoreFooter: ProvidableCompositionLocal<HomeLoadMoreFooter?> =
    compositionLocalOf { null }

/**
 * Returns whether a load-more was dispatched. After a failed load-more (a Loaded state with
 * loadMoreFailed and canLoadMore) it returns false, so automatic loading stops until a new content
 * state arrives.
 */
private fun loadMoreCategory(
    state: CategoryContentState,
    onAction: (HomeAction) -> Unit,
    categoryId: String,
): Boolean {
    if (state.isLoadMoreFailed()) {
        return false
    }
    onAction(HomeAction.Content.LoadMore(categoryId))
    return true
}

/**
 * Accepts or rejects a pull. A rejected pull changes nothing and returns false. An accepted pull
 * bumps the token and advances the phase. With released false, as in the single call above, it
 * also sends a forced Refresh for the category.
 */
private fun handlePullRelease(
    canPull: Boolean,
    released: Boolean,
    onAction: (HomeAction) -> Unit,
    categoryId: String,
    epoch: MutableIntState,
    phase: MutableState<HomePullRefreshPhase>,
): Boolean {
    if (!canPull) {
        return false
    }
    // The token is incremented before the refresh is dispatched, so banners that read the epoch
    // start a new round together with the request.
    epoch.intValue += 1
    phase.value = onPullAccepted(phase.value, released)
    // The pull is accepted either way; the refresh is only dispatched when not released.
    if (released) {
        return true
    }

    onAction(HomeAction.Content.Refresh(categoryId, true))
    return true
}

/**
 * Places the pager's edge indicator. For the bottom edge, the given modifier is replaced by an
 * upward offset of edgeOffset dp; an inset of 56 dp, for example, lifts the indicator 56 dp. Other
 * edges use the given modifier.
 */
@Composable
private fun AppEdgeIndicatorLayer(
    edgeOffset: Float,
    modifier: Modifier,
    lodeEdge: LodeEdge,
    displayState: EdgeDisplayState,
    size: Dp,
) {
    Box(
        // The bottom indicator is lifted by the edge offset and tagged for tests.
        modifier =
            if (lodeEdge == LodeEdge.Bottom) {
                Modifier.offset(y = (-edgeOffset).dp).testTag("home-bottom-edge-indicator")
            } else {
                modifier
            },
        contentAlignment = Alignment.TopStart,
    ) {
        AppEdgeIndicator(lodeEdge, displayState)
    }
}

/**
 * Provides the per-page locals (the load-more footer and the banner refresh epoch), hooks the VIP
 * dock's edge scroll connection when one exists, and renders the animated content.
 */
@Composable
private fun homeCategoryPageContent(
    onAction: (HomeAction) -> Unit,
    categoryId: String,
    hasLoadMore: Boolean,
    state: CategoryContentState,
    refreshEpoch: MutableIntState,
    model: CategoryContentUiModel?,
    contentSlot: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
) {
    // Keeps the latest handler, so the load-more lambda, which is keyed only on the category,
    // always calls the current one.
    val onActionState = rememberUpdatedState(onAction)
    val loadMore =
        remember(categoryId) {
            {
                onActionState.value(HomeAction.Content.LoadMore(categoryId))
            }
        }
    // A footer exists only when the caller allows load-more and the state maps to a footer state.
    // For example, a Loaded state with loadMoreFailed and canLoadMore true gets a Failed footer.
    val loadMoreFooter =
        if (!hasLoadMore) {
            null
        } else {
            state.homeLoadMoreFooterState()?.let { footerState ->
                HomeLoadMoreFooter(footerState, loadMore)
            }
        }
    val vipDockState = LocalHomeVipDockState.current
    val edgeConnection = vipDockState?.edgeConnection
    // Reading intValue here makes this composable recompose on each accepted pull, which
    // republishes the new epoch to the banners below.
    CompositionLocalProvider(
        LocalHomeLoadMoreFooter provides loadMoreFooter,
        LocalHomeBannerRefreshEpoch provides refreshEpoch.intValue,
    ) {
        // propagateMinConstraints passes the box's minimum size down to the content, so the
        // content fills at least the box.
        Box(
            modifier =
                if (edgeConnection != null) {
                    Modifier.nestedScroll(edgeConnection)
                } else {
                    Modifier
                },
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true,
        ) {
            // Retry on a page error sends Load, not the forced Refresh used by the pull and the
            // stale bar.
            val animatedOnLoad =
                remember(onAction, categoryId) {
                    {
                        onAction(HomeAction.Content.Load(categoryId))
                    }
                }
            CategoryContentAnimated(
                state,
                model,
                contentSlot,
                animatedOnLoad,
            )
        }
    }
}

/**
 * Sends the same forced refresh as an accepted pull, with no phase or token change.
 */
private fun refreshCategory(
    onAction: (HomeAction) -> Unit,
    categoryId: String,
) {
    onAction(HomeAction.Content.Refresh(categoryId, true))
}

/**
 * Defaults to true, so without a provider the stale and slow-loading tips are not held back.
 */
internal val LocalHomeSplashOverlayCompleted: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Hosts one HomeCategoryPage per category in a HorizontalPager keyed by category id. Only the page
 * matching currentPage is visible and has its banners active. Every page gets immersive insets,
 * and their overlay part applies once that page's state is Content.
 */
@Composable
internal fun HomeCategoryPager(
    state: PagerState,
    categories: List<CategoryUiModel>,
    currentPage: Int,
    categoryContents: Map<String, CategoryContentState>,
    contents: Map<String, @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    headerHeight: Float,
    onEvent: (HomeAction) -> Unit,
    pagerLayout: HomeImmersiveLayout = HomeImmersiveLayout.None,
    pageBottomInset: Dp = 0.dp,
) {
    // Reports the first user-driven scroll anywhere in the pager as UserInteracted.
    val nestedScrollConnection = rememberUserScrollObserver(onEvent)
    val splashCompleted = LocalHomeSplashOverlayCompleted.current
    // The effect below is keyed only on the pager and the list, so it reads the contents through
    // this updated state to see the latest map.
    val latestContents by rememberUpdatedState(categoryContents)
    // Tracks a settle per content token. Scrolling or a missing settled category clears the flag.
    // While the pager is idle, a token that differs from the last one clears the flag before it is
    // set again.
    LaunchedEffect(state, categories) {
        var activeContentKey = -1L
        var hasEmittedContentSettled = false
        snapshotFlow { state.isScrollInProgress to state.targetPage }
            .collect { (settling, page) ->
                if (settling) {
                    hasEmittedContentSettled = false
                } else {
                    val category = categories.getOrNull(state.settledPage)
                    if (category == null) {
                        hasEmittedContentSettled = false
                    } else {
                        // A missing entry counts as Idle when the token is built.
                        val contentKey = categoryContentReadyToken(
                            category = category,
                            state = latestContents[category.id] ?: CategoryContentState.Idle,
                        )
                        if (contentKey != activeContentKey) {
                            activeContentKey = contentKey
                            hasEmittedContentSettled = false
                        }
                        if (!hasEmittedContentSettled) {
                            hasEmittedContentSettled = true
                        }
                    }
                }
            }
    }

    // Each time scrolling stops, this waits two frames. collectLatest cancels the wait if
    // scrolling starts again first.
    LaunchedEffect(state) {
        snapshotFlow { state.isScrollInProgress }
            .collectLatest { settling ->
                if (!settling) {
                    androidx.compose.runtime.withFrameNanos { Unit }
                    androidx.compose.runtime.withFrameNanos { Unit }
                }
            }
    }

    // The key function is remembered per category list, so a new list produces a new key function.
    HorizontalPager(
        state = state,
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(nestedScrollConnection)
            .homeTraceMeasure("Home:Pager.measure"),
        pageSpacing = MyukoTheme.paddings.mediumLarge,
        key = remember(categories) {
            { page -> homePagerKey(categories, page) }
        }
    ) { page ->
        val category = categories.getOrNull(page) ?: return@HorizontalPager
        // Pages without a state entry render as Idle, and categories without their own renderer
        // use the default one.
        val categoryState = categoryContents[category.id] ?: CategoryContentState.Idle
        val content = contents[category.id] ?: defaultContent
        // Banner activity and page visibility both come from currentPage, not from the pager's own
        // scroll position.
        CompositionLocalProvider(
            LocalHomeBannerActive provides (page == currentPage),
        ) {
            HomeCategoryPage(
                categoryId = category.id,
                isVisible = page == currentPage,
                contentState = categoryState,
                loadEdgeInset = pageBottomInset,
                renderer = content,
                onEvent = onEvent,
                insets = homeImmersivePageInsets(
                    layout = pagerLayout,
                    categoryId = category.id,
                    shouldUseOverlay = categoryState is CategoryContentState.Content,
                    spacing = headerHeight.dp,
                ),
                showStale = splashCompleted,
            )
        }
    }
}

/**
 * Immersive home scaffold. Lays the header over the page and drives the header tone, the status
 * bar icons, the side-nav status bar band and the window backdrop from the banner report of the
 * current category ([headerAppearance]). [content] is the page body, given the header height.
 */
@Composable
private fun HomeImmersiveScaffoldBody(
    immersiveLayout: HomeImmersiveLayout,
    bindsValue: BindsValue,
    categoriesLoadState: CategoriesLoadState,
    pagerState: PagerState,
    categories: List<CategoryUiModel>,
    categoryTabs: @Composable (titles: List<String>, onTabSelected: (Int) -> Unit) -> Unit,
    onHeaderTabClicked: (Int) -> Unit,
    content: @Composable (headerHeight: Dp) -> Unit,
) {
    // One state object lives for the scaffold's lifetime. The measure pass, the banners and the
    // header all read and write it.
    val scaffold = remember { HomeImmersiveScaffoldState() }
    val loaded = categoriesLoadState is CategoriesLoadState.Loaded
    // Writes the page index and category id into the binds on every composition.
    bindsValue.UpdateHomeHeaderBinds(loaded, pagerState, categories)
    val titles = remember(categories) { categories.map { it.name } }
    // No category is current until the categories are loaded, which also keeps immersion off.
    val currentCategoryId = if (loaded) categories.getOrNull(pagerState.currentPage)?.id else null
    val immersive = currentCategoryId != null && immersiveLayout.isImmersive(currentCategoryId)
    val fadeRangePx = with(LocalDensity.current) { HomeImmersiveHeaderFadeRange.toPx() }
    // Publish the header fade range to the scaffold state after each composition.
    SideEffect { setFadeRange(scaffold, fadeRangePx) }
    // Read inside derivedStateOf, so scrolling the banner under the header updates only this value.
    val headerScrimAlphaState = remember(immersive, currentCategoryId) {
        derivedStateOf { headerScrimAlpha(immersive, currentCategoryId, scaffold, scaffold.fadeRangePx) }
    }
    // Null when there is no current category.
    val bannerReport = overlayFor(scaffold, currentCategoryId)
    val onImage = headerOnImage(immersive, currentCategoryId, scaffold, headerScrimAlphaState)
    val pageColor = rememberHomePageColor()
    val pageArgb = pageColor.toArgb()
    // Recomputed only when the report, the on-image flag or the page color changes.
    val appearance = remember(bannerReport, onImage, pageArgb) { headerAppearance(bannerReport, onImage, pageArgb) }
    // Tone changes animate only when the banner policy asks for it and the appearance carries a
    // tone.
    val animateTone = bannerReport?.headerPolicy?.animateToneChange == true && appearance.tone != null
    val toneFraction = animateBannerHeaderTone(appearance, animateTone)
    val loadingAnimationsEnabled = LocalLoadingAnimationsEnabled.current
    val lightIcons = appearance.statusBarLightIcons
    // The status bar icons are set only when the appearance specifies them and loading animations
    // are enabled.
    if (lightIcons != null && loadingAnimationsEnabled) {
        StatusBarIconsAppearance(lightIcons)
    }
    val statusBand = LocalSideNavStatusBarBand.current
    // The band color is pushed after each composition. It is reset to null when this leaves
    // composition or when the band instance changes.
    if (statusBand != null) {
        // With loading animations off, the band is cleared instead of painted.
        val backdropToPaint = if (loadingAnimationsEnabled) appearance.statusBarBackdropArgb else null
        SideEffect { statusBand.setArgb(backdropToPaint) }
        DisposableEffect(statusBand) { onDispose { statusBand.setArgb(null) } }
    }
    // The window backdrop is registered from the same report, on-image flag and page color that
    // drive the header.
    RegisterHomeWindowBackdrop(scaffold, loadingAnimationsEnabled, onImage, bannerReport, pageArgb)
    val density = LocalDensity.current
    // The body reads the scaffold through LocalHomeImmersiveScaffold, so its banners can report
    // their bottoms and overlays.
    val body = remember<@Composable () -> Unit>(content) {
        {
            // content receives the header height stored on the scaffold at the moment this
            // composes.
            CompositionLocalProvider(LocalHomeImmersiveScaffold provides scaffold) {
                content(scaffold.headerHeight)
            }
        }
    }
    // The layout's root position is stored so the backdrop can place banner overlays relative to
    // it.
    SubcomposeLayout(
        Modifier.fillMaxSize().onGloballyPositioned { coords ->
            val position = coords.positionInRoot()
            scaffold.originInRootX = position.x
            scaffold.originInRootY = position.y
        },
    ) { constraints ->
        homeImmersiveScaffoldMeasure(
            state = scaffold,
            density = density,
            body = body,
            appearance = appearance,
            fullscreenFollowingDark = animateTone,
            fullscreenLuminanceState = toneFraction,
            awareColor = pageColor,
            headerScrimAlphaState = headerScrimAlphaState,
            headerContent = categoryTabs,
            headerBlocks = titles,
            onHeaderBlockClick = onHeaderTabClicked,
            constraints = constraints,
        )
    }
}

/** 沉浸式 scaffold 的三个子组合槽。 */
private enum class HomeImmersiveSlot { Backdrop, Header, Body }

/**
 * 沉浸式 scaffold 的测量/放置：backdrop、header、body 三个槽依次子组合并测量，
 * 最终按 backdrop → body → header 的顺序叠放。
 *
 * 声明为 [SubcomposeMeasureScope] 的扩展（带 `subcompose` receiver），供
 * `SubcomposeLayout` 的 measure lambda 调用。
 */
private fun SubcomposeMeasureScope.homeImmersiveScaffoldMeasure(
    state: HomeImmersiveScaffoldState,
    density: Density,
    body: @Composable () -> Unit,
    appearance: BannerHeaderAppearance,
    fullscreenFollowingDark: Boolean,
    fullscreenLuminanceState: androidx.compose.runtime.State<Float>,
    awareColor: Color,
    headerScrimAlphaState: androidx.compose.runtime.State<Float>,
    headerContent: @Composable (List<String>, (Int) -> Unit) -> Unit,
    headerBlocks: List<String>,
    onHeaderBlockClick: (Int) -> Unit,
    constraints: Constraints,
): MeasureResult {
    // 去掉最小宽高的宽松约束
    val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)

    // 记录布局最大宽度
    if (state.widthPx != constraints.maxWidth) state.widthPx = constraints.maxWidth

    // backdrop 按原始约束测量
    val backdropPlaceables = subcompose(HomeImmersiveSlot.Backdrop) {
        // The origin provider is remembered once and reads the scaffold state on each call, so it
        // returns the position from the latest layout.
        BannerBackdropLayer(
            overlays = state.overlays,
            originInRootProvider = remember { { Offset(state.originInRootX, state.originInRootY) } },
        )
    }.map { it.measure(constraints) }

    // header 用宽松约束测量，最小宽度取满宽
    val headerPlaceables = subcompose(HomeImmersiveSlot.Header) {
        // The header is themed from the banner appearance, and from the tone animation when tone
        // changes animate.
        BannerOverlayHeaderTheme(appearance, fullscreenFollowingDark, fullscreenLuminanceState) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .homeHeaderScrim(
                        awareColor,
                        remember(headerScrimAlphaState) { { headerScrimAlphaState.value } },
                    )
                    // 记录 header 底边在根布局中的位置
                    .onGloballyPositioned(
                        remember {
                            { coords: LayoutCoordinates ->
                                state.headerBottomPx = coords.positionInRoot().y + coords.size.height
                            }
                        },
                    )
                    .windowInsetsPadding(MyukoWindowInsets.statusBarsIgnoringVisibility),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // trace 关闭时不记录 header 区段
                val backend = homeTraceBackend
                // The enabled flag is read once, so begin and end stay paired even if tracing
                // switches on or off in between.
                val enabled = backend.enabled()
                if (enabled) backend.begin("Home:Header")
                headerContent(headerBlocks, onHeaderBlockClick)
                if (enabled) backend.end()
            }
        }
    }.map { it.measure(looseConstraints.copy(minWidth = constraints.maxWidth)) }

    // header 高度 = 各 placeable 测量高度最大
    val newHeaderHeight = density.run {
        (headerPlaceables.maxOfOrNull { it.height } ?: 0).toDp()
    }
    // The height is stored before the body is subcomposed, so the body composed in this same pass
    // is given the new header height.
    if (state.headerHeight != newHeaderHeight) state.headerHeight = newHeaderHeight

    // body 按原始约束测量
    val bodyPlaceables = subcompose(HomeImmersiveSlot.Body, body).map { it.measure(constraints) }

    // 叠放顺序：backdrop → body → header
    return layout(constraints.maxWidth, constraints.maxHeight) {
        // All slots share the origin. Placement order sets the z-order: the header draws over the
        // body, and the body over the backdrop.
        backdropPlaceables.forEach { it.placeRelative(0, 0) }
        bodyPlaceables.forEach { it.placeRelative(0, 0) }
        headerPlaceables.forEach { it.placeRelative(0, 0) }
    }
}

/**
 * Without a page key there is no report.
 */
private fun overlayFor(state: HomeImmersiveScaffoldState, pageKey: String?): BannerOverlayReport? =
    pageKey?.let { state.overlay(it) }

/**
 * The scrim alpha comes from the current banner's bottom compared with the header's bottom, across
 * the fade range. The banner bottom is null when there is no page.
 */
private fun headerScrimAlpha(
    immersive: Boolean,
    pageKey: String?,
    state: HomeImmersiveScaffoldState,
    fadeRangePx: Float,
): Float = homeImmersiveHeaderScrimAlpha(
    immersive,
    pageKey?.let { state.bannerBottomPx(it) },
    state.headerBottomPx,
    fadeRangePx,
)

/**
 * Decides whether the header sits on the banner image, from the banner bottom and the current
 * scrim value. Reading progressState.value here makes a caller in composition observe that state.
 */
private fun headerOnImage(
    immersive: Boolean,
    pageKey: String?,
    state: HomeImmersiveScaffoldState,
    progressState: State<Float>,
): Boolean = homeImmersiveHeaderOnImage(
    immersive,
    pageKey?.let { state.bannerBottomPx(it) },
    progressState.value,
)

/**
 * Called from SideEffect, so the range is written after composition rather than during it.
 */
private fun setFadeRange(state: HomeImmersiveScaffoldState, value: Float) {
    state.fadeRangePx = value
}

/**
 * Runs the pager once categories are loaded. It reports settled pages as SelectCategory, syncs the
 * binds, and starts loading the selected category when its load has not begun.
 */
@Composable
private fun HomeLoadedContent(
    state: PagerState,
    categories: List<CategoryUiModel>,
    categoryIndex: Int,
    value: BindsValue,
    maxWidth: Dp,
    maxHeight: Dp,
    categoryContents: Map<String, CategoryContentState>,
    guide: GuideUiModel?,
    contents: Map<String, @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    headerHeight: Float,
    onEvent: (HomeAction) -> Unit,
    immersiveLayout: HomeImmersiveLayout = HomeImmersiveLayout.None,
    bottomInset: Dp = 0.dp,
) {
    // Report which page the snapping pager came to rest on as a SelectCategory action.
    OnPagerSettledEffect(state = state, initialValue = categoryIndex) { page ->
        onEvent(HomeAction.SelectCategory(page))
    }
    // Sync the pager's current page into the dynamic-layout binds.
    val currentPage = state.currentPage
    value.UpdateHomeScaffoldBinds(maxHeight, maxWidth, categories, categoryContents, guide, currentPage)
    // Load the active category's content if it hasn't started yet (a missing entry counts as idle).
    LaunchedEffect(categoryIndex) {
        // An index outside the list does nothing.
        val category = categories.getOrNull(categoryIndex) ?: return@LaunchedEffect
        // Only an Idle or missing entry triggers Load; Loading, Error and Content states are left
        // alone. The effect reruns only when the selected index changes.
        if ((categoryContents[category.id] ?: CategoryContentState.Idle) is CategoryContentState.Idle) {
            onEvent(HomeAction.Content.Load(category.id))
        }
    }
    // Trace the category pager subtree.
    val backend = homeTraceBackend
    val enabled = backend.enabled()
    // The pager subtree is wrapped in a trace section only while tracing is enabled.
    if (enabled) backend.begin("Home:Pager")
    HomeCategoryPager(
        state,
        categories,
        categoryIndex,
        categoryContents,
        contents,
        defaultContent,
        headerHeight,
        onEvent,
        immersiveLayout,
        bottomInset,
    )
    if (enabled) backend.end()
}

/**
 * Entry point driven by the binds. It finds the HomeState flow stored under the class name, maps
 * each emitted HomeState to a HomeScaffoldState and renders it. When a mask-blur preview mode is
 * set, the preview overlay is drawn on top.
 */
@Composable
fun HomeScaffold(
    backgroundBox: @Composable () -> Unit,
    header: @Composable (categories: List<String>, onSelectTab: (Int) -> Unit) -> Unit,
    contents: Map<String, @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    values: PaddingValues = PaddingValues(),
    onEvent: (HomeAction) -> Unit,
) {
    val bindsValue = LocalBindsValue.current
    // Read the HomeState published in the binds values and map it to the scaffold state;
    // nothing is drawn until one is available.
    val homeKey = HomeState::class.qualifiedName ?: HomeState::class.toString()
    // The lookup is remembered per key. A missing entry throws at once, with the key in the
    // message.
    val stateFlow = remember(homeKey) {
        bindsValue.valueStates[homeKey] as MutableStateFlow<*>?
    } ?: error("No value found for key: $homeKey")
    val collectedState = stateFlow.collectAsState()
    // An emitted value that is not a HomeState maps to null.
    val homeState = remember(homeKey) { derivedStateOf { collectedState.value as? HomeState } }
    // The mapping reruns only when the HomeState changes. While it is null, this composable
    // returns before drawing anything.
    val derivedState = remember(homeState) { derivedStateOf { homeState.value?.toHomeScaffoldState() } }.value ?: return

    // The bottom padding is passed on as a raw dp number; for example, 24.dp becomes 24f.
    val content: @Composable () -> Unit = {
        HomeScaffoldContent(
            derivedState,
            bindsValue,
            values.calculateBottomPadding().value,
            backgroundBox,
            header,
            contents,
            defaultContent,
            onEvent,
        )
    }
    // Debug preview: draw the mask-blur overlay on top of the content.
    val previewMode = MaskBlurPreviewDebug.INSTANCE.mode
    if (previewMode == null) {
        content()
    } else {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content()
            MaskBlurPreviewOverlay(mode = previewMode)
        }
    }
}

/**
 * Takes an already mapped state and binds directly, bypassing the flow lookup and the preview
 * overlay.
 */
@Composable
internal fun HomeScaffold(
    homeState: HomeScaffoldState,
    bindsValue: BindsValue,
    bottomInset: Float,
    topContent: @Composable () -> Unit,
    categoryTabs: @Composable (titles: List<String>, onTabSelected: (Int) -> Unit) -> Unit,
    categoryContents: Map<String, @Composable (categoryModel: CategoryContentUiModel, banners: List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (categoryModel: CategoryContentUiModel, banners: List<BannerUiModel>) -> Unit,
    onAction: (HomeAction) -> Unit,
) {
    HomeScaffoldContent(
        homeState = homeState,
        bindsValue = bindsValue,
        bottomInset = bottomInset,
        topContent = topContent,
        categoryTabs = categoryTabs,
        categoryContents = categoryContents,
        defaultContent = defaultContent,
        onAction = onAction,
    )
}

/**
 * Owns the pager state and the tab-click and tab-reselect handling, then picks the immersive or
 * the plain layout from LocalHomeImmersiveLayout. Both paths render HomeCategoriesArea with the
 * same pager state, so header taps and swipes act on one state.
 */
@Composable
private fun HomeScaffoldContent(
    homeState: HomeScaffoldState,
    bindsValue: BindsValue,
    bottomInset: Float,
    topContent: @Composable () -> Unit,
    categoryTabs: @Composable (titles: List<String>, onTabSelected: (Int) -> Unit) -> Unit,
    categoryContents: Map<String, @Composable (categoryModel: CategoryContentUiModel, banners: List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (categoryModel: CategoryContentUiModel, banners: List<BannerUiModel>) -> Unit,
    onAction: (HomeAction) -> Unit,
) {
    val categoriesLoadState = homeState.categoriesLoadState
    // Null unless categories are loaded, which leaves the pager with zero pages.
    val categories = (categoriesLoadState as? CategoriesLoadState.Loaded)?.categories
    // Updated states let the remembered lambdas and the page-count lambda read the latest list and
    // index without being recreated.
    val categoriesState = rememberUpdatedState(categories ?: emptyList())
    val categorySelectedIndexState = rememberUpdatedState(homeState.categoryIndex)
    // initialPage applies only when the pager state is first created; later index changes do not
    // move the pager by themselves.
    val pagerState = rememberPagerState(
        initialPage = categorySelectedIndexState.value,
        pageCount = { categoriesState.value.size },
    )
    val coroutineScope = rememberCoroutineScope()
    // A new tasker is created per coroutine scope, and the tab-click work runs through it.
    val monoTasker = remember(coroutineScope) { MonoTasker(coroutineScope) }
    val stateManager = LocalSaverStateManager.current
    val immersiveLayoutState = LocalHomeImmersiveLayout.current

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // topContent is drawn first inside the box, so the layouts below paint over it.
        topContent.invoke()
        // Layout scopes below cannot reach the box scope's size implicitly.
        val boxMaxWidth = maxWidth
        val boxMaxHeight = maxHeight

        // Clicks before any categories exist are ignored. Otherwise UserInteracted is sent at
        // once, and the rest of the click handling runs in a coroutine.
        val onHeaderTabClicked = remember(
            categoriesState, onAction, monoTasker, categorySelectedIndexState, homeState, pagerState, stateManager,
        ) {
            { index: Int ->
                if (categoriesState.value.isNotEmpty()) {
                    onAction.invoke(HomeAction.UserInteracted)
                    monoTasker.launch {
                        onHeaderTabClickedEffect(
                            index = index,
                            homeState = homeState,
                            pagerState = pagerState,
                            stateManager = stateManager,
                            onAction = onAction,
                            categorySelectedIndexState = categorySelectedIndexState,
                            categoriesState = categoriesState,
                        )
                    }
                    Unit
                }
            }
        }
        val homeTabReselectEvents = LocalHomeTabReselectEvents.current
        // Restarted only when the reselect event source changes.
        LaunchedEffect(homeTabReselectEvents) {
            homeTabReselectEffect(
                interaction = homeTabReselectEvents,
                onAction = onAction,
                stateManager = stateManager,
                categoriesState = categoriesState,
                categorySelectedIndexState = categorySelectedIndexState,
            )
        }

        // The immersive path returns early, so the plain column below is built only when immersion
        // is off.
        if (immersiveLayoutState.enabled) {
            HomeImmersiveScaffoldBody(
                immersiveLayout = immersiveLayoutState,
                bindsValue = bindsValue,
                categoriesLoadState = categoriesLoadState,
                pagerState = pagerState,
                categories = categoriesState.value,
                categoryTabs = categoryTabs,
                onHeaderTabClicked = onHeaderTabClicked,
            ) { actualHeaderHeightDp ->
                HomeCategoriesArea(
                    categoriesLoadState = categoriesLoadState,
                    pagerState = pagerState,
                    categories = categoriesState.value,
                    categorySelectedIndex = categorySelectedIndexState.value,
                    bindsValue = bindsValue,
                    maxWidth = boxMaxWidth,
                    maxHeight = boxMaxHeight,
                    homeState = homeState,
                    categoryContents = categoryContents,
                    defaultContent = defaultContent,
                    bottomInset = bottomInset,
                    onAction = onAction,
                    immersiveLayout = immersiveLayoutState,
                    immersiveContentTopPaddingDp = actualHeaderHeightDp,
                )
            }
            return@BoxWithConstraints
        }

        // Plain layout: the header sits below the status bar inset and the pager fills the rest.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(MyukoWindowInsets.statusBarsIgnoringVisibility),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            bindsValue.UpdateHomeHeaderBinds(
                pageAvailable = categoriesLoadState is CategoriesLoadState.Loaded,
                pagerState = pagerState,
                categories = categoriesState.value,
            )

            val categoryTitles = remember(categoriesState.value) {
                categoriesState.value.map { it.name }
            }
            val pageColor = rememberHomePageColor()
            val pageColorArgb = pageColor.toArgb()
            // The header colors come from no backdrop and a light theme, so they depend only on
            // the page color.
            val bannerHeaderColors = remember(pageColorArgb) {
                headerAppearance(
                    backdropColor = null,
                    isDarkTheme = false,
                    pageColorArgb = pageColorArgb,
                ).colors
            }
            CompositionLocalProvider(LocalBannerHeaderColors provides bannerHeaderColors) {
                HomeHeaderSection(
                    headerContent = categoryTabs,
                    categories = categoryTitles,
                    onSelectCategory = onHeaderTabClicked,
                )
            }

            // weight(1f) gives the pager all the height left below the header.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                HomeCategoriesArea(
                    categoriesLoadState = categoriesLoadState,
                    pagerState = pagerState,
                    categories = categoriesState.value,
                    categorySelectedIndex = categorySelectedIndexState.value,
                    bindsValue = bindsValue,
                    maxWidth = boxMaxWidth,
                    maxHeight = boxMaxHeight,
                    homeState = homeState,
                    categoryContents = categoryContents,
                    defaultContent = defaultContent,
                    bottomInset = bottomInset,
                    onAction = onAction,
                )
            }
        }
    }
}

/** 占位块底色。 */
private val SkeletonNeutralBase = SkeletonColors.blockLight(isDark = false)

/**
 * A static local, so providing a new shimmer recomposes the whole skeleton; that only happens when
 * the shimmer's remember keys change. The null default makes blocks draw a flat neutral base.
 */
private val LocalHomeSkeletonShimmer = staticCompositionLocalOf<HomeSkeletonShimmer?> { null }

/**
 * The cosine and sine of the sweep direction form a unit vector (0.8192² + 0.5736² ≈ 1.000), so
 * projected distances keep their pixel length.
 */
private const val HomeSkeletonShimmerAngleCos = 0.8192f // 35°
private const val HomeSkeletonShimmerAngleSin = 0.5736f

/**
 * Wraps the header lambda in a trace section while tracing is enabled, reading the flag once so
 * the calls stay paired.
 */
@Composable
private fun HomeHeaderSection(
    headerContent: @Composable (List<String>, (Int) -> Unit) -> Unit,
    categories: List<String>,
    onSelectCategory: (Int) -> Unit,
) {
    val traceActive = homeTraceBackend.enabled()
    if (traceActive) homeTraceBackend.begin("Home:Header")
    headerContent(categories, onSelectCategory)
    if (traceActive) homeTraceBackend.end()
}

/**
 * The banner keeps a 0.45 height-to-width ratio within the padded width and half the screen
 * height. With 328 dp of padded width and a 700 dp height, h = min(147.6, 350) = 147.6 and w =
 * 328. With a 200 dp height, h = 100 and w = min(328, 222.2) ≈ 222.2 dp.
 */
@Composable
private fun SkeletonBanner(
    screenWidth: Dp,
    screenHeight: Dp,
) {
    val maxW = (screenWidth - MyukoTheme.paddings.huge * 2).coerceAtLeast(0.dp)
    // An infinite height, such as one from a scrolling parent, removes the height cap.
    val maxH = if (screenHeight.value.isFinite()) screenHeight * 0.5f else Dp.Infinity
    val h = minOf(maxW * 0.45f, maxH)
    val w = minOf(maxW, h / 0.45f)

    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("home-skeleton-banner")
                .padding(top = MyukoTheme.paddings.extraSmall)
                .height(h),
        contentAlignment = Alignment.BottomCenter,
    ) {
        SkeletonBlock(
            modifier = Modifier
                .align(Alignment.Center)
                .size(w, h),
            shape = RoundedCornerShape(HomeSkeletonRadius.banner),
        )
        // Four dot placeholders sit 10 dp above the banner's bottom edge, spaced 6 dp apart.
        Row(
            modifier = Modifier.padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(4) {
                SkeletonBlock(
                    modifier = Modifier.size(6.dp),
                    shape = CircleShape,
                )
            }
        }
    }
}

/**
 * Draws one clipped placeholder block. Without a shimmer it fills a flat neutral base. With one,
 * it fills the base and overlays a diagonal gradient band placed from the shared progress and the
 * block's offset from the shimmer's reference point.
 */
@Composable
private fun SkeletonBlock(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
) {
    val shimmer = LocalHomeSkeletonShimmer.current
    // The block's window offset, updated after each layout and read only while drawing.
    val windowRect = remember { mutableStateOf(Offset.Zero) }
    val clipped = modifier.clip(shape)
    Box(
        modifier =
            clipped
                .onGloballyPositioned { coords ->
                    windowRect.value = coords.localToWindow(Offset.Zero)
                }
                .drawBehind {
                    val sm = shimmer
                    if (sm == null) {
                        drawRect(color = SkeletonNeutralBase)
                        return@drawBehind
                    }
                    drawRect(color = sm.base)
                    // This block's offset from the shimmer's reference position, in window pixels.
                    val delta = windowRect.value - sm.rootPositionInWindow.value
                    // 把相对根布局的偏移投影到光带方向上的一维坐标 u。
                    val u = delta.x * HomeSkeletonShimmerAngleCos +
                        delta.y * HomeSkeletonShimmerAngleSin
                    // The band centre travels from −bandPx to spanPx + bandPx as progress goes
                    // from 0 to 1, so the band enters and leaves fully outside the span. With
                    // bandPx 40, spanPx 500 and progress 0.5, the centre is 250, and a block at u
                    // = 100 gets start 110 and end 190 in its own coordinates.
                    val bandCenter =
                        -sm.bandPx + (sm.spanPx + sm.bandPx * 2f) * sm.progress.value
                    val start = bandCenter - sm.bandPx - u
                    val end = bandCenter + sm.bandPx - u
                    // The gradient runs along the sweep direction in block-local coordinates.
                    // Outside start to end, the default clamp tile mode continues the base color.
                    drawRect(
                        brush =
                            Brush.linearGradient(
                                colorStops =
                                    arrayOf(
                                        0f to sm.base,
                                        0.5f to sm.highlight,
                                        1f to sm.base,
                                    ),
                                start = Offset(
                                    x = start * HomeSkeletonShimmerAngleCos,
                                    y = start * HomeSkeletonShimmerAngleSin,
                                ),
                                end = Offset(
                                    x = end * HomeSkeletonShimmerAngleCos,
                                    y = end * HomeSkeletonShimmerAngleSin,
                                ),
                            ),
                    )
                },
    )
}

/**
 * Placeholder for a video module: a title row, then a row of three cards, each a poster followed
 * by two text lines of palette-chosen widths.
 */
@Composable
private fun SkeletonVideoModule(
    index: Int,
    horizontalPadding: Dp,
    itemSpacing: Dp,
    blockSpacing: Dp,
) {
    // Width fractions per palette; each module picks one palette by its index.
    val titleWidths = listOf(0.30f, 0.24f, 0.34f)
    val posterLineWidths = listOf(
        listOf(0.82f, 0.70f, 0.90f),
        listOf(0.90f, 0.82f, 0.68f),
        listOf(0.75f, 0.88f, 0.80f),
    )
    val subtitleLineWidths = listOf(
        listOf(0.50f, 0.42f, 0.60f),
        listOf(0.60f, 0.50f, 0.42f),
        listOf(0.44f, 0.58f, 0.50f),
    )
    // index % 3 selects the palette, so an index of 3 would reuse palette 0.
    val paletteIndex = index % titleWidths.size
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(blockSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SkeletonBlock(
                modifier = Modifier
                    .fillMaxWidth(titleWidths[paletteIndex])
                    .height(18.dp),
                shape = RoundedCornerShape(HomeSkeletonRadius.title),
            )
            SkeletonBlock(
                modifier = Modifier
                    .width(40.dp)
                    .height(14.dp),
                shape = RoundedCornerShape(HomeSkeletonRadius.title),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(itemSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            // The three cards share the row width equally through weight(1f), after the item
            // spacing is taken out.
            repeat(3) { cardIndex ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The poster's height is its width divided by the ratio; a card 100 dp wide
                    // gets a poster about 131 dp tall.
                    SkeletonBlock(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.76086956f),
                        shape = RoundedCornerShape(HomeSkeletonRadius.poster),
                    )
                    SkeletonBlock(
                        modifier = Modifier
                            .fillMaxWidth(posterLineWidths[paletteIndex][cardIndex])
                            .height(13.dp),
                        shape = RoundedCornerShape(HomeSkeletonRadius.nameLine),
                    )
                    SkeletonBlock(
                        modifier = Modifier
                            .fillMaxWidth(subtitleLineWidths[paletteIndex][cardIndex])
                            .height(11.dp),
                        shape = RoundedCornerShape(HomeSkeletonRadius.nameLine),
                    )
                }
            }
        }
    }
}

/**
 * Publishes the current page and category id. Before the page is available, they fall back to page
 * 0 and a null id.
 */
@Composable
private fun BindsValue.UpdateHomeHeaderBinds(
    pageAvailable: Boolean,
    pagerState: PagerState,
    categories: List<CategoryUiModel>,
) {
    val safePage = if (pageAvailable) pagerState.currentPage else 0
    set("currentPage", safePage)
    set("currentCategoryId", if (pageAvailable) categories.getOrNull(safePage)?.id else null)
}

/**
 * Publishes the layout size, the guide and the current page's pagination flags. A page whose state
 * is not Content reports generation 0 and no pagination.
 */
@Composable
private fun BindsValue.UpdateHomeScaffoldBinds(
    maxHeight: Dp,
    maxWidth: Dp,
    categories: List<CategoryUiModel>,
    contentsByCategory: Map<String, CategoryContentState>,
    guide: GuideUiModel?,
    currentPage: Int,
) {
    set("maxHeightDp", maxHeight)
    set("maxWidthDp", maxWidth)
    set("guide", guide)
    val currentCategoryId = categories.getOrNull(currentPage)?.id
    val contentState = currentCategoryId?.let { contentsByCategory[it] }
    val contentUiModel = contentState as? CategoryContentState.Content
    set("guessPaginationGeneration", contentUiModel?.automaticLoadGeneration ?: 0)
    set(
        "guessPaginationAvailable",
        contentUiModel?.let { content ->
            content.hasGuessModule && content.hasMore
        } ?: false,
    )
}

private fun CategoryContentState.contentOrNull(): CategoryContentUiModel? {
    return when (this) {
        is CategoryContentState.Content -> content
        CategoryContentState.Idle -> null
        is CategoryContentState.Loading -> null
        is CategoryContentState.Error -> null
    }
}

private val CategoryContentState.contentKey: String
    get() = when (this) {
        is CategoryContentState.Idle -> "loading"
        is CategoryContentState.Loading -> "loading"
        is CategoryContentState.Error -> "error"
        is CategoryContentState.Content -> "content"
    }

/**
 * Idle counts as first loading, so the slow-loading tip can show before a load has started.
 */
internal fun CategoryContentState.isFirstLoading(): Boolean =
    this is CategoryContentState.Loading || this is CategoryContentState.Idle

/**
 * True only for the three listed Content subtypes whose refresh failed; any other state gives
 * false.
 */
internal fun CategoryContentState.isShowingStaleContent(): Boolean = when (this) {
    is CategoryContentState.Content.Loaded -> refreshFailed
    is CategoryContentState.Content.LoadingMore -> refreshFailed
    is CategoryContentState.Content.Refreshing -> refreshFailed
    else -> false
}

/**
 * The end of the guess list: a Loaded state with the module, no more items and no failed
 * load-more.
 */
internal fun CategoryContentState.isGuessPaginationEnd(): Boolean =
    this is CategoryContentState.Content.Loaded &&
        hasGuessModule &&
        !hasMore &&
        !loadMoreFailed

/**
 * A failed load-more counts only while more can still be loaded.
 */
internal fun CategoryContentState.isLoadMoreFailed(): Boolean =
    this is CategoryContentState.Content.Loaded &&
        loadMoreFailed &&
        canLoadMore

/**
 * Order matters: Failed is checked before End, and both before Loading. For example, a Loaded
 * state with hasGuessModule, hasMore and loadMoreFailed all true and canLoadMore true gives
 * Failed. The same state with canLoadMore false matches none of the cases and gives null.
 */
internal fun CategoryContentState.homeLoadMoreFooterState(): ListFooterState? = when {
    isLoadMoreFailed() -> ListFooterState.Failed
    isGuessPaginationEnd() -> ListFooterState.End
    this is CategoryContentState.Content.Loaded &&
        !loadMoreFailed &&
        hasGuessModule &&
        hasMore -> ListFooterState.Loading

    this is CategoryContentState.Content.LoadingMore &&
        hasGuessModule &&
        hasMore -> ListFooterState.Loading

    else -> null
}

/**
 * Pager keys are the category ids, which the pager needs to be unique. An index outside the list
 * gets a per-index string instead.
 */
internal fun homePagerKey(
    categories: List<CategoryUiModel>,
    index: Int,
): Any = categories.getOrNull(index)?.id ?: "home-page-$index"

/**
 * Paints the loading backdrop: an opaque top region that fades to transparent as content arrives,
 * plus a short top wash while the pull indicator is out.
 */
@Composable
private fun Modifier.homeRefreshLoadBackground(
    skipBackground: Boolean,
    state: CategoryContentState,
    loadState: LoadLayoutState,
): Modifier {
    if (skipBackground) return this
    // Any Content state, Loaded or not, fades the backdrop out.
    val targetAlpha =
        if (state is CategoryContentState.Content.Loaded || state is CategoryContentState.Content) {
            0f
        } else {
            1f
        }
    // At bgAlpha 0.5 the gradient is solid to 30% of the height and transparent from 50% onward.
    // At 1 it is solid throughout. At 0 both stops sit at the top, leaving the layer transparent.
    val bgAlpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = MyukoTheme.motionScheme.feedItemFadeOutSpec ?: spring(),
        label = "loadingBgAlpha",
    )

    // While fading out, the solid part shrinks ahead of the transparent stop.
    var modifier = background(
        Brush.verticalGradient(
            (if (bgAlpha < 1f) bgAlpha * 0.6f else 1f) to MyukoTheme.colorScheme.bgColorSecondaryPage,
            bgAlpha to Color.Transparent,
        ),
    )

    // While the indicator is pulled down, an extra wash runs from the page color at the top to
    // transparent at progress × 0.2 of the height, for example 20% at full progress.
    loadState.top?.let { indicatorState ->
        if (indicatorState.distanceFraction > 0f) {
            modifier = modifier.background(
                Brush.verticalGradient(
                    0f to MyukoTheme.colorScheme.bgColorSecondaryPage,
                    indicatorState.progress * 0.2f to Color.Transparent,
                ),
            )
        }
    }
    return modifier
}

// Reports the first user-driven scroll only once.
@Composable
private fun rememberUserScrollObserver(onEvent: (HomeAction) -> Unit): NestedScrollConnection {
    val currentOnEvent = rememberUpdatedState(onEvent)
    // Remembered without keys, so the reported flag lasts as long as this composable, across page
    // changes.
    return remember {
        object : NestedScrollConnection {
            private var reported = false

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only user-input scrolls are reported; flings and programmatic scrolls are
                // ignored, and nothing is consumed.
                if (!reported && source == NestedScrollSource.UserInput) {
                    reported = true
                    currentOnEvent.value(HomeAction.UserInteracted)
                }
                return Offset.Zero
            }
        }
    }
}

/**
 * Carries the load state, the selected index and the per-category contents over unchanged; the
 * guide is always null.
 */
internal fun HomeState.toHomeScaffoldState(): HomeScaffoldState = HomeScaffoldState(
    categoriesLoadState,
    categoryIndex,
    categoryContents,
    // HomeState carries no guides yet (the view model does not load them), so no guide row shows.
    null,
)
