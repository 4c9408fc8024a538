/*
 * Draws a horizontally paged banner carousel that looks endless: the pager reports Int.MAX_VALUE
 * pages, and every virtual page index is reduced with mod to a real image index. BannerImageSlider
 * wires the pager to several side effects that share one PagerState. These effects re-center the
 * page once banners arrive, pull the index back before it reaches the int limits, and drive timed
 * auto-advance through a flow of gate inputs. The remaining top-level functions are pure helpers
 * for page arithmetic, image request sizing and auto-advance conditions, kept apart so they can be
 * tested without composition.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.yy.myuko.core.ui.foundation.extension.toDp
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.core.ui.foundation.widgets.ImageShimmerPolicy
import com.yy.myuko.core.ui.foundation.widgets.displaySizedImageRequest
import com.yy.myuko.core.ui.foundation.widgets.skeletonBlockColor
import com.yy.myuko.shared.presentation.navigation.LocalNavigationTransitioning
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.imagePlaceholder
import com.yy.myuko.shared.presentation.screen.main.LocalMainTabActive
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceMeasure
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.LocalHomeRowEndInset
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.homeBannerBeyondViewportPageCount
import com.yy.myuko.shared.presentation.widget.rememberDeferredUntilFrames
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.time.Duration
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Shown on every page while the image list is empty and no skeleton is requested, filling the page
 * box it is given.
 */
@Composable
private fun BannerEmptyPlaceholder(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.background(MyukoTheme.colorScheme.bgColorSecondaryContainer),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            imageVector = AppIcons.imagePlaceholder,
            contentDescription = null
        )
        Text(
            modifier = Modifier.padding(top = MyukoTheme.paddings.small),
            text = "敬请期待",
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorAverage
        )
    }
}

/**
 * With the default pagerState the first page is centeredBannerPage(images.size), so the user can
 * swipe both ways for about a billion pages. When images is empty, page index -1 reaches pageUrl,
 * onPageClick and pageOverlay is skipped.
 */
@Composable
fun BannerImageSlider(
    modifier: Modifier = Modifier,
    height: Dp,
    images: List<String>,
    pagerState: PagerState = rememberPagerState(
        pageCount = { Int.MAX_VALUE },
        initialPage = centeredBannerPage(images.size)
    ),
    duration: Duration? = null,
    onPageClick: (page: Int) -> Unit = {},
    pageOverlay: @Composable BoxScope.(pageIndex: Int) -> Unit = {},
    indicator: @Composable BoxScope.(currentRealPage: Int, realPageCount: Int) -> Unit = { _, _ -> },
    imageShimmerPolicy: ImageShimmerPolicy? = ImageShimmerPolicy.Continuous,
    pageUrl: (pageIndex: Int) -> String? = { null },
    logKey: (pageIndex: Int) -> String? = { null },
    pageAspectRatio: Float = 2.2222223f,
    smallViewportHeightFraction: Float = 0.5f,
    showSkeleton: Boolean = false
) {
    // Page height comes from this fraction of height, so 200.dp with the default 0.5 gives 100.dp
    // slides.
    val slideHeight = height * smallViewportHeightFraction
    val rowEndInset = LocalHomeRowEndInset.current
    // Holds the pager's measured pixel height from onPlaced, which sizes the indicator box below.
    val sliderHeight = remember { mutableStateOf(0) }
    val isLargeScreen = currentAppWindowAdaptiveInfo().windowSizeClass
        .isWidthAtLeastBreakpoint(600)
    val windowInfo = LocalWindowInfo.current
    // Only large screens cap the request width, and the cap is the slide height in pixels, later
    // widened by the aspect ratio in bannerImageRequestSizePx.
    val largeBannerMaxWidthPx = if (isLargeScreen) {
        with(LocalDensity.current) { slideHeight.roundToPx() }
    } else null
    // Stays null until the window reports a positive width, so no sized request is built from a
    // zero width.
    val computedBannerImageRequestSize = remember(
        windowInfo.containerSize.width,
        largeBannerMaxWidthPx,
        pageAspectRatio
    ) {
        if (windowInfo.containerSize.width > 0) {
            bannerImageRequestSizePx(
                windowWidthPx = windowInfo.containerSize.width,
                largeBannerMaxWidthPx = largeBannerMaxWidthPx,
                bannerAspectRatio = pageAspectRatio
            )
        } else null
    }
    // A plain array, not snapshot state, so writing it during composition does not schedule
    // another recomposition, yet it survives across recompositions through remember.
    val heavenlySize = remember { arrayOfNulls<IntSize>(1) }
    // A previous size is kept while the banner height exceeds the window height. If height is not
    // finite, heightPx is 0 and the newly computed size always wins.
    heavenlySize[0] = stableBannerRequestSize(
        frozen = heavenlySize[0],
        computed = computedBannerImageRequestSize,
        heightPx = if (height.value.isFinite()) with(LocalDensity.current) { height.roundToPx() } else 0,
        containerHeight = windowInfo.containerSize.height
    )
    val bannerImageRequestSize = heavenlySize[0]
    val context = LocalContext.current
    val bannersLoaded = images.isNotEmpty()

    // Runs before the overflow and auto-scroll effects so that a list arriving after an empty
    // start moves to a page whose real index is 0.
    ResetPagerAfterBannersLoadEffect(pagerState, bannersLoaded, images.size)

    PreventIntOverflowEffect(pagerState, images.size)

    // One epoch object is shared by the outer Box modifier, the pager modifier and
    // AutoScrollPageEffect, which reads its pressed, value and visibleEnough fields.
    val bannerActiveEpoch = remember { BannerTouchEpoch() }

    // A single image has nothing to advance to, so no timer is started.
    if (images.size > 1) {
        AutoScrollPageEffect(
            duration = duration,
            pagerState = pagerState,
            pageCount = images.size,
            touchEpoch = bannerActiveEpoch
        )
    }

    // prefetchReady only feeds homeBannerBeyondViewportPageCount, which decides how many
    // off-screen pages the pager keeps composed.
    val prefetchReady by rememberDeferredUntilFrames(2, Unit)

    Box(
        modifier = Modifier.bannerVisibility(bannerActiveEpoch),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = modifier
                .homeTraceMeasure("Home:Banner.measure")
                .bannerTouchEpoch(bannerActiveEpoch)
                .onPlaced {
                    // The pager's measured height is stored here in pixels and read back as the
                    // indicator's height.
                    sliderHeight.value = it.size.height
                }
                .then(
                    if (!isLargeScreen) {
                        // On narrow windows the padding shrinks the pager itself. On large windows
                        // contentPadding is used instead, so neighbouring pages can scroll into
                        // the padded area.
                        Modifier.padding(
                            start = MyukoTheme.paddings.huge,
                            end = MyukoTheme.paddings.huge + rowEndInset
                        )
                    } else {
                        Modifier
                    }
                ),
            contentPadding = if (isLargeScreen) {
                PaddingValues(
                    start = MyukoTheme.paddings.huge,
                    end = MyukoTheme.paddings.huge + rowEndInset
                )
            } else {
                PaddingValues(0.dp)
            },
            pageSize = AspectRatioPageSize(pageAspectRatio, slideHeight),
            beyondViewportPageCount = homeBannerBeyondViewportPageCount(prefetchReady),
            pageSpacing = MyukoTheme.paddings.mediumLarge,
            snapPosition = SnapPosition.Center
        ) { page ->
            val imageIndex = if (images.isEmpty()) -1 else page.mod(images.size)
            // Page -1 for an empty list is passed through, so pageUrl must accept it.
            val currentPageUrl = pageUrl(imageIndex)
            // Height is capped at height and width follows the aspect ratio from that height, so
            // every page keeps the same shape regardless of pageSize.
            Box(
                modifier = bannerPageSemantics(page, pagerState, imageIndex, currentPageUrl)
                    .heightIn(max = height)
                    .aspectRatio(pageAspectRatio, matchHeightConstraintsFirst = true)
                    .clip(MyukoTheme.shapes.mediumSmall)
                    .clickable { onPageClick(imageIndex) },
                contentAlignment = Alignment.TopStart
            ) {
                // The branch order means a skeleton wins over the empty placeholder only while
                // showSkeleton is true and there are no images.
                when {
                    imageIndex == -1 && showSkeleton -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(skeletonBlockColor())
                            .testTag("banner_pending_skeleton")
                    )

                    imageIndex == -1 -> BannerEmptyPlaceholder(modifier = Modifier.fillMaxSize())

                    else -> {
                        val imageUrl = images[imageIndex]
                        // A sized request is built only once both a size and a non-blank URL
                        // exist. If displaySizedImageRequest returns null, the raw URL string
                        // becomes the model.
                        val imageModel = remember(imageUrl, bannerImageRequestSize, context) {
                            if (bannerImageRequestSize != null && imageUrl.isNotBlank()) {
                                displaySizedImageRequest(
                                    context,
                                    imageUrl,
                                    bannerImageRequestSize,
                                    ContentScale.Crop
                                ) ?: imageUrl
                            } else imageUrl
                        }
                        val slideLogStyle = BannerImageLogStyle.Slider
                        val onError =
                            rememberBannerImageErrorLogger(slideLogStyle, imageIndex, imageUrl)
                        // IntSize.Zero is reported while no request size is known yet.
                        val decodedLog = rememberBannerImageDecodedLogger(
                            slideLogStyle,
                            imageIndex,
                            imageUrl,
                            bannerImageRequestSize ?: IntSize.Zero
                        )
                        val modelKey = logKey(imageIndex)
                        // The gate leaves the page empty unless it is the current or next page or
                        // is laid out on screen, which keeps far prefetched pages from loading
                        // images.
                        BannerPageImageGate(
                            pageIndex = page,
                            pagerState = pagerState,
                            placeholder = {},
                            content = {
                                AsyncImage(
                                    model = imageModel,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    onSuccess = decodedLog,
                                    onError = onError,
                                    shimmerPolicy = imageShimmerPolicy,
                                    contentScale = ContentScale.Crop,
                                    logKey = modelKey
                                )
                            }
                        )
                        // Drawn after the image inside the same Box, so the overlay stacks on top
                        // of it.
                        pageOverlay(imageIndex)
                    }
                }
            }
        }
        if (images.isNotEmpty()) {
            // The box is centered over the pager, matches its measured height and takes its width
            // from the aspect ratio, so the indicator lines up with the centered page.
            Box(
                modifier = Modifier.align(Alignment.Center)
                    .height(sliderHeight.value.toDp())
                    .aspectRatio(pageAspectRatio, matchHeightConstraintsFirst = false),
                contentAlignment = Alignment.TopStart
            ) {
                // The real index is derived again from currentPage because the virtual page can be
                // any int. For example, page 1073741822 with 5 images is indicator position 2.
                val realPage = pagerState.currentPage.mod(images.size)
                indicator(realPage, images.size)
            }
        }
    }
}

@Composable
fun BannerPageImageGate(
    pageIndex: Int,
    pagerState: PagerState,
    placeholder: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    // derivedStateOf limits recomposition to moments when the boolean flips, not every scroll
    // frame that changes currentPage or layoutInfo.
    val isCurrentOrNext = remember(pageIndex, pagerState) {
        derivedStateOf {
            isBannerPageInPreloadWindow(
                pageIndex = pageIndex,
                currentPage = pagerState.currentPage
            ) || pagerState.layoutInfo.visiblePagesInfo.any {
                it.index == pageIndex
            }
        }
    }
    // A page switches to content as soon as it becomes visible during a drag, even before it
    // becomes current.
    if (isCurrentOrNext.value) content()
    else placeholder()
}

/**
 * This work runs directly in composition instead of inside an effect. It compares id lists by
 * equality and, when they change, asks the pager to move so the same banner id stays on screen.
 */
@Composable
fun KeepCurrentBannerEffect(
    pagerState: PagerState,
    bannerIds: List<String>
) {
    // A non-state holder, so recording the last list never triggers recomposition. The first call
    // only records the list and does not scroll.
    val previousBannerIds = remember { arrayOfNulls<List<String>>(1) }
    if (previousBannerIds[0] == bannerIds) return
    val oldIds = previousBannerIds[0]
    previousBannerIds[0] = bannerIds
    if (oldIds == null) return
    val oldPage = pagerState.currentPage
    val targetPage = bannerPageKeepingId(
        page = oldPage,
        prevIds = oldIds,
        newIds = bannerIds
    ) ?: return
    // requestScrollToPage is used here because this code is not inside a coroutine.
    if (targetPage != oldPage) pagerState.requestScrollToPage(targetPage)
}

@Composable
fun PreventIntOverflowEffect(
    pagerState: PagerState,
    pageCount: Int
) {

    // Keyed on currentPage, so the check runs again after every page change.
    LaunchedEffect(pagerState.currentPage) {
        val page = pagerState.currentPage
        // Jump back to the middle of the virtual page range before the index can overflow.
        val margin = 1000
        // The 1000-page margin leaves room for the pager and auto-scroll to step a few pages
        // further before the jump.
        if (page > Int.MAX_VALUE - margin || page < Int.MIN_VALUE + margin) {
            // The jump keeps the real index, so the user sees the same image after the index is
            // reset.
            val mid = page.mod(pageCount).let { realIndex ->
                centeredBannerPage(pageCount, realIndex)
            }
            pagerState.scrollToPage(mid, 0f)
        }
    }
}

/**
 * A LaunchedEffect restarts when hasBanners or pageCount changes, and only a change from empty to
 * non-empty scrolls.
 */
@Composable
fun ResetPagerAfterBannersLoadEffect(
    pagerState: PagerState,
    hasBanners: Boolean,
    pageCount: Int
) {
    // Seeded from the first composition so that banners present at start do not cause a scroll.
    var wasEmpty by remember { mutableStateOf(!hasBanners) }
    LaunchedEffect(hasBanners, pageCount) {
        if (wasEmpty && hasBanners) {
            // The initial page was computed while pageCount was 0, which gives the bare center, so
            // the page is re-centered on real index 0 for the loaded count.
            pagerState.scrollToPage(centeredBannerPage(pageCount))
        }
        // Updated after the check so a later empty and then non-empty cycle re-centers again.
        wasEmpty = !hasBanners
    }
}

@Composable
fun AutoScrollPageEffect(
    duration: kotlin.time.Duration?,
    pagerState: PagerState,
    pageCount: Int,
    touchEpoch: BannerTouchEpoch
) {
    // A null duration turns auto-advance off, and no lifecycle or flow work is set up.
    if (duration == null) return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val navigationTransitioning = LocalNavigationTransitioning.current
    val isDragged by pagerState.interactionSource.collectIsDraggedAsState()
    // rememberUpdatedState lets the long-running snapshotFlow read the newest composition locals
    // without restarting the LaunchedEffect.
    val canScroll by rememberUpdatedState(
        if (LocalHomeBannerActive.current) {
            LocalMainTabActive.current
        } else {
            false
        }
    )
    val bannerCovered by rememberUpdatedState(LocalHomeBannerCovered.current)
    val bannerRefreshEpoch by rememberUpdatedState(LocalHomeBannerRefreshEpoch.current)
    // The pager's hashCode is remembered per pagerState and passed to the round helpers as an
    // identifier for this pager.
    val railPageView = remember(pagerState) {
        pagerState.hashCode()
    }
    // Changing any key cancels the running collection and starts over with a fresh round counter.
    LaunchedEffect(pagerState, duration, lifecycle, navigationTransitioning, pageCount) {
        val autoScrollTracker = HomeBannerRoundCounter(pageCount)
        val gateInputs = snapshotFlow {
            // Java constructor, so by position: transitioning, dragging, active, covered,
            // touchEpoch, visible, refreshEpoch.
            BannerGateInputs(
                navigationTransitioning.value,
                isBannerUserHolding(
                    isBannerUserDragging(isDragged, pagerState.isScrollInProgress),
                    touchEpoch.pressed
                ),
                canScroll,
                bannerCovered,
                touchEpoch.value,
                touchEpoch.visibleEnough,
                bannerRefreshEpoch
            )
        }
        // Each lifecycle state or gate change is turned into a pair by autoScrollRound. Equal
        // pairs are dropped, so unrelated state changes do not restart the timer.
        combine(
            flow = lifecycle.currentStateFlow,
            flow2 = gateInputs
        ) { state, gate -> autoScrollRound(autoScrollTracker, railPageView, pagerState, state, gate) }.distinctUntilChanged { old, new ->
            old.first == new.first && old.second == new.second
        }.collectLatest { roundArm ->
            if (!roundArm.first) return@collectLatest

            // If interruptStaleAutoScroll returns true, the rest of this round is skipped.
            if (interruptStaleAutoScroll(roundArm.second, pagerState)) return@collectLatest

            autoScrollCollect(autoScrollTracker = autoScrollTracker,
                pagerState = pagerState,
                duration = duration,
                railPageView = railPageView)
        }
    }
}

/**
 * The subtraction is done in Long so pages near the int limits cannot wrap. A distance of 0 is the
 * current page, and 1 is the next page.
 */
fun isBannerPageInPreloadWindow(pageIndex: Int, currentPage: Int): Boolean {
    val distance = pageIndex.toLong() - currentPage.toLong()
    return distance == 0L || distance == 1L
}

/**
 * For example, a 1080 px window with no large cap gives 1080 x ceil(486.0) = 486. A 400 px cap
 * gives 888 x ceil(399.6) = 400, because the width is limited to the window width.
 */
fun bannerImageRequestSizePx(
    windowWidthPx: Int,
    largeBannerMaxWidthPx: Int?,
    bannerAspectRatio: Float
): IntSize {
    val visibleWidthPx = windowWidthPx.coerceAtLeast(1)
    // Ratios below 2.2222223f are raised to it, so narrower pages never request less width.
    val aspectRatio = max(bannerAspectRatio, 2.2222223f)
    // A zero or negative cap is ignored, and the full window width is used.
    val maxWidthPx = largeBannerMaxWidthPx
        ?.takeIf { it > 0 }
        ?.let { (it * aspectRatio).toInt() }
        ?.coerceIn(1, visibleWidthPx)
        ?: visibleWidthPx

    // The height is always derived as width times 9/20, rounded up and at least 1, whatever the
    // aspect ratio passed in.
    return IntSize(
        width = maxWidthPx,
        height = ceil(maxWidthPx * 9.0 / 20.0).toInt().coerceAtLeast(1)
    )
}

/**
 * Returns null when either list is empty or the banner shown before is gone, and the caller then
 * leaves the page alone.
 */
fun bannerPageKeepingId(page: Int, prevIds: List<String>, newIds: List<String>): Int? {
    if (prevIds.isEmpty() || newIds.isEmpty()) return null
    val newIndex = newIds.indexOf(prevIds[page.mod(prevIds.size)])
    // With page 1073741822, prevIds [a,b,c,d,e] and newIds [c,a,b]: the page shows c, c's new
    // index is 0, and 1073741822 mod 3 is 2, so the result is 1073741820.
    if (newIndex < 0) return null
    // Stay in the same virtual round, moving to where the shown banner now sits.
    return page - page.mod(newIds.size) + newIndex
}

/** Virtual page near the middle of the int range whose real index is [realIndex]. */
fun centeredBannerPage(pageCount: Int, realIndex: Int = 0): Int {
    // The center is 1073741823. With 5 pages its mod is 3, so real index 2 maps to 1073741820 + 2
    // = 1073741822.
    val center = Int.MAX_VALUE / 2
    // A non-positive count returns the bare center, which avoids mod by zero.
    if (pageCount <= 0) return center
    return center - center.mod(pageCount) + realIndex.mod(pageCount)
}

/** Returns false when [block] was cancelled while the calling coroutine itself is still active. */
internal suspend fun scrollUnlessInterrupted(block: suspend () -> Unit): Boolean {
    return try {
        block()
        true
    } catch (e: CancellationException) {
        // If the caller's own coroutine was cancelled, this rethrows, so only a cancellation
        // limited to the block turns into false.
        currentCoroutineContext().ensureActive()
        false
    }
}

/**
 * Advancing needs every condition at once: the lifecycle is at least RESUMED, the banner is
 * visible enough and active, and no navigation transition, user hold or cover is in effect.
 */
fun shouldAutoAdvanceBanner(
    lifecycleState: Lifecycle.State,
    navigationTransitioning: Boolean,
    userHolding: Boolean,
    active: Boolean,
    covered: Boolean,
    visibleEnough: Boolean
): Boolean {
    return lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && visibleEnough &&
        !navigationTransitioning && !userHolding && active && !covered
}

/**
 * A frozen size is returned only when the container height is known and the banner is taller than
 * it. Otherwise the computed size is used, which may be null.
 */
fun stableBannerRequestSize(
    frozen: IntSize?,
    computed: IntSize?,
    heightPx: Int,
    containerHeight: Int
): IntSize? {
    if (frozen != null && containerHeight > 0 && heightPx > containerHeight) {
        return frozen
    }
    return computed
}
