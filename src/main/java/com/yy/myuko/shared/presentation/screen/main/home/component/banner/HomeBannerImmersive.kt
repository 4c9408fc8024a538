/*
 * Renders the home screen's immersive full-bleed banner carousel and reports its geometry to a
 * scaffold state read from LocalHomeImmersiveScaffold. FullBleedBannerContent chooses between a
 * pending skeleton, an empty header spacer and the full content. HomeBannerImmersiveContent drives
 * an effectively endless pager, reports the banner's bottom edge and per-image header backdrop
 * colours, and stacks image, scrims, title and indicator on each page. Layout modifiers shrink the
 * reported height by the content overlap so the following content slides over the banner's bottom,
 * and a pointer guard consumes presses in that band. The remaining functions are helpers for fade
 * heights, scrim peaks and gradient stops.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.bannerImageSlotKey
import com.yy.myuko.core.ui.foundation.widgets.skeletonBlockColor
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.HomeImmersiveScaffoldState
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.LocalHomeImmersiveScaffold
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.rememberHomePageColor
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.widget.SingleText

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Extra fade band above the content overlap, used by immersiveBottomFadeHeight when the page
 * background is light.
 */
private val ImmersiveFadeAboveContent = 56.dp
/**
 * Shorter extra fade band used on dark backgrounds, where a separate black scrim already covers
 * the overlap.
 */
private val ImmersiveFadeAboveContentDark = 24.dp
/**
 * Distance of the bottom scrim's darkest point above its lower edge, turned into a gradient
 * fraction by immersiveBottomScrimPeak.
 */
private val ImmersiveScrimPeakAboveEdge = 24.dp
/**
 * Gap between the top of the content overlap and the caption; immersiveBannerCaptionBottom adds it
 * to ImmersiveContentOverlap.
 */
private val ImmersiveBannerTitleBottom = 14.dp

/**
 * Picks what the full-bleed slot shows: a skeleton while banners are pending, a header-height
 * spacer when there are none, and otherwise the immersive content. Outside the scaffold
 * immersiveState is null, so nothing is reported and the header height falls back to 0dp.
 */
@Composable
fun FullBleedBannerContent(
    spec: BannerStyleSpec,
    frame: BannerFrameSpec.FullBleed,
    topPadding: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (index: Int, count: Int) -> Unit)?,
    homeCategoryContent: CategoryContentUiModel?,
    backgroundColor: Color?,
    onClicked: (HomeUiEvent) -> Unit,
) {
    val immersiveState = LocalHomeImmersiveScaffold.current
    val pageKey = homeCategoryContent?.categoryId
    val headerHeight = immersiveState?.headerHeight ?: 0.dp
    // While banners are pending or empty, clear the reported banner bottom and hold the header space.
    if (homeCategoryContent?.bannersPending == true || banners.isEmpty()) {
        if (immersiveState != null && pageKey != null) {
            // SideEffect runs after every successful composition of this branch, so the cleared
            // bottom is re-sent on each recomposition; nothing is sent without both a state and a
            // category id.
            SideEffect { immersiveState.reportBanner(pageKey, null) }
        }
        // Pending is checked before emptiness, so a pending category with an empty list still
        // shows the skeleton rather than the spacer.
        if (homeCategoryContent?.bannersPending == true) {
            ImmersiveBannerPendingSkeleton(
                bleed = frame,
                topPadding = topPadding,
                headerHeight = headerHeight,
            )
            return
        }
        // The spacer keeps later content below the header area when the category has no banners.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(headerHeight),
        )
        return
    }
    // An explicit background colour wins; otherwise the page colour from the scaffold helper is
    // used for the bottom fade.
    val backdrop = backgroundColor ?: rememberHomePageColor()
    HomeBannerImmersiveContent(
        spec = spec,
        bleed = frame,
        immersiveState = immersiveState,
        pageKey = pageKey,
        headerHeight = headerHeight,
        topPadding = topPadding,
        banners = banners,
        indicator = indicator,
        backgroundColor = backdrop,
        onBannerClick = { onClicked(HomeUiEvent.BannerClicked(it)) },
    )
}

/**
 * Public entry that routes through BannerStyleContent with the built-in immersive spec, passing
 * the background colour through sanitizeBannerColorOrNull first.
 */
@Composable
fun HomeBannerImmersive(
    topPadding: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (index: Int, count: Int) -> Unit)? = null,
    backgroundColor: Color? = null,
    homeCategoryContent: CategoryContentUiModel? = null,
    onClicked: (HomeUiEvent) -> Unit,
) {
    BannerStyleContent(
        spec = BuiltinBannerStyles.immersive,
        availableWidth = topPadding,
        banners = banners,
        indicator = indicator,
        categoryContent = homeCategoryContent,
        backgroundColor = sanitizeBannerColorOrNull(backgroundColor),
        onClicked = onClicked,
    )
}

/**
 * Builds the loaded banner: pager, per-page image and overlays, indicator, and the reports to the
 * scaffold. The Box geometry depends on the frame, bleed and overlap values computed at the top of
 * BoxWithConstraints.
 */
@Composable
private fun HomeBannerImmersiveContent(
    spec: BannerStyleSpec,
    bleed: BannerFrameSpec.FullBleed,
    immersiveState: HomeImmersiveScaffoldState?,
    pageKey: String?,
    headerHeight: Dp,
    topPadding: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (index: Int, count: Int) -> Unit)?,
    backgroundColor: Color,
    onBannerClick: (BannerUiModel) -> Unit,
) {
    val imageCount = banners.size
    // A page count of Int.MAX_VALUE makes the pager effectively endless, and the start page comes
    // from centeredBannerPage so it can scroll both ways; the indicator index is recovered with
    // actualBannerIndex.
    val pagerState = rememberPagerState(
        initialPage = centeredBannerPage(imageCount),
        pageCount = { Int.MAX_VALUE },
    )
    // Recomputed only when the banners list changes, then handed to KeepCurrentBannerEffect with
    // the pager state.
    val bannerIds = remember(banners) { banners.map { it.id } }
    KeepCurrentBannerEffect(pagerState, bannerIds)
    val density = LocalDensity.current
    val titleStartPadding = MyukoTheme.paddings.huge
    // Measured at runtime by the indicator's onSizeChanged; it starts at 0dp, so the first frame
    // reserves no caption space for the indicator and a recomposition follows.
    var indicatorWidth by remember { mutableStateOf(0.dp) }
    if (immersiveState != null && pageKey != null) {
        // Clears the reported bottom when this leaves composition or when the state or key change,
        // so the scaffold does not keep a stale bottom for this page.
        DisposableEffect(immersiveState, pageKey) {
            onDispose { immersiveState.reportBanner(pageKey, null) }
        }
    }
    val headerOverlayReport = rememberBannerOverlayReport(immersiveState, pageKey, spec, null)
    val uniqueImageUrls = remember(banners) { banners.map { it.imageUrl } }
    // Maps each image URL to a header backdrop ARGB through the BannerTopColors lookup; a URL with
    // no stored top colour yields null.
    ReportHeaderBackdropEffect(
        headerOverlayReport,
        pagerState,
        uniqueImageUrls,
    ) { url ->
        val topColor = BannerTopColors[url] ?: return@ReportHeaderBackdropEffect null
        val argbHex = immersiveHeaderBackdropArgb(topColor)
        argbHex
    }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .testTag("home-banner-immersive"),
    ) {
        // The frame is sized from the measured width, top padding and bleed spec, with the phone
        // card bottom as the reserved bottom.
        val frame = immersiveBannerFrame(
            screenWidth = this.maxWidth,
            topPadding = topPadding,
            bleed = bleed,
            reservedBottom = immersivePhoneCardBottom(
                screenWidth = this.maxWidth,
                topPadding = topPadding,
                headerHeight = headerHeight,
            ),
        )
        val frameHeight = frame.height
        val titleBottom = immersiveBannerCaptionBottom()
        val titleLineHeight = immersiveBannerTitleLineHeight()
        // Extra pixels the pager is drawn past the right edge; without a scaffold the window width
        // is taken as 0.
        val extendEnd = fullBleedEndBleedPx(
            windowWidthPx = immersiveState?.widthPx ?: 0,
            maxWidthPx = constraints.maxWidth,
        )
        val extendEndDp = with(density) { extendEnd.toDp() }
        val containerSize = LocalWindowInfo.current.containerSize
        // Image request width is the visible image width plus the bleed, combined with the window
        // container size and a minimum short-edge constant.
        val requestWidthPx = fullBleedRequestWidthPx(
            with(density) { frame.imageWidth.roundToPx() } + extendEnd,
            containerSize.width,
            containerSize.height,
            with(density) { FULL_BLEED_STABLE_REQUEST_MIN_SHORT_EDGE.roundToPx() },
        )
        // The title's end padding covers the start inset, the bleed that lies beyond the visible
        // edge, and a reserve for the measured indicator width, so the caption ellipsizes before
        // reaching the indicator.
        val titleEndPadding = titleStartPadding + extendEndDp +
            bannerCaptionEndReserve(indicatorWidth, MyukoTheme.paddings.medium)
        // Modifier order matters: height fixes the measured size at frameHeight,
        // immersiveContentOverlap (outside it) then reports frameHeight minus the overlap, while
        // the tap guard and onGloballyPositioned (inside it) still see the full frame.
        Box(
            Modifier
                .fillMaxWidth()
                .immersiveContentOverlap(ImmersiveContentOverlap)
                .height(frameHeight)
                .immersiveOverlapTapGuard(ImmersiveContentOverlap)
                .onGloballyPositioned { coordinates ->
                    if (immersiveState != null && pageKey != null) {
                        // Reports the visual bottom in root pixels, including the overlap band; a
                        // frame of 1000px placed at y 0 reports 1000.
                        immersiveState.reportBanner(
                            pageKey,
                            coordinates.positionInRoot().y + coordinates.size.height,
                        )
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Fill page size with no padding or spacing makes each page span the whole,
            // bleed-extended width.
            BannerLoopPager(
                imageCount = imageCount,
                pagerState = pagerState,
                pageSize = PageSize.Fill,
                contentPadding = PaddingValues(),
                pageSpacing = 0.dp,
                autoScrollDuration = homeBannerAutoScrollDuration(),
                onPageClick = { onBannerClick(banners[it]) },
                captions = { banners[it].title },
                modifier = Modifier
                    .extendEnd(extendEnd)
                    .fillMaxSize(),
            ) { page ->
                val banner = banners[page]
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The slot key is tied to the banner id, so the image slot follows the banner
                    // rather than the pager page.
                    BannerStyleImage(
                        banner.imageUrl,
                        requestWidthPx,
                        { onBannerClick(banner) },
                        BannerImageLogStyle.Immersive,
                        page,
                        Modifier.fillMaxSize(),
                        bannerStable = true,
                        imageSlotKey = bannerImageSlotKey(banner.id),
                    )
                    // Drawn after the image and before the title, so the scrims darken the picture
                    // but not the caption.
                    ImmersiveBannerScrims(
                        scope = this,
                        headerHeight = headerHeight,
                        frameHeight = frameHeight,
                        backgroundColor = backgroundColor,
                    )
                    ImmersiveBannerTitle(
                        title = banner.title,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(
                                start = titleStartPadding,
                                end = titleEndPadding,
                                bottom = titleBottom,
                            ),
                    )
                }
            }
            // A single banner gets no indicator, and then indicatorWidth stays 0dp.
            if (indicator != null && imageCount > 1) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = titleStartPadding, bottom = titleBottom)
                        .height(titleLineHeight)
                        .onSizeChanged { indicatorWidth = with(density) { it.width.toDp() } },
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // The indicator gets the real banner index, not the raw pager page.
                    indicator(
                        actualBannerIndex(pagerState, imageCount),
                        imageCount,
                    )
                }
            }
        }
    }
}

/**
 * Holds the immersive band's fixed layout height before banner data arrives.
 */
@Composable
private fun ImmersiveBannerPendingSkeleton(
    bleed: BannerFrameSpec.FullBleed,
    topPadding: Dp,
    headerHeight: Dp,
) {
    // Uses the same frame computation as the loaded banner so the band keeps its height when data
    // arrives.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val frameHeight = immersiveBannerFrame(
            screenWidth = this.maxWidth,
            topPadding = topPadding,
            bleed = bleed,
            reservedBottom = immersivePhoneCardBottom(
                screenWidth = this.maxWidth,
                topPadding = topPadding,
                headerHeight = headerHeight,
            ),
        ).height
        // Subtracts the overlap just as immersiveContentOverlap does for the loaded banner, so
        // both states report the same height.
        val layoutHeight = immersiveBannerLayoutHeight(frameHeight)
        val contentTop = headerHeight + MyukoTheme.paddings.extraSmall
        val contentBottom = MyukoTheme.paddings.large
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(layoutHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // The skeleton block starts just below the header and shrinks to zero height instead
            // of going negative when the paddings exceed the layout height.
            Box(
                modifier = Modifier
                    .padding(
                        start = MyukoTheme.paddings.huge,
                        top = contentTop,
                        end = MyukoTheme.paddings.huge,
                        bottom = contentBottom,
                    )
                    .fillMaxWidth()
                    .height(
                        (layoutHeight - contentTop - contentBottom)
                            .coerceAtLeast(0.dp),
                    )
                    .clip(MyukoTheme.shapes.mediumSmall)
                    .background(skeletonBlockColor())
                    .testTag("banner_pending_skeleton"),
            )
        }
    }
}

/** Draws the header scrim, the bottom scrims and the bottom fade into [scope]. */
@Composable
private fun ImmersiveBannerScrims(
    scope: BoxScope,
    headerHeight: Dp,
    frameHeight: Dp,
    backgroundColor: Color,
) {
    // The overlap is clamped to the frame, and the upper scrim covers 35% of what remains; for a
    // 400dp frame with a 40dp overlap that is 360 × 0.35 = 126dp.
    val reserved = ImmersiveContentOverlap.coerceAtMost(frameHeight)
    val topScrimHeight = (frameHeight - reserved) * 0.35f
    val isLight = immersiveFadeIsLight(backgroundColor)
    // On light backgrounds the scrim peaks near its lower edge and then fades; on dark ones the
    // peak is 1, so it darkens all the way down.
    val topStops = remember(topScrimHeight, isLight) {
        immersiveBottomScrimStops(
            peak = if (isLight) immersiveBottomScrimPeak(topScrimHeight) else 1f,
        )
    }
    val fadeStops = remember(backgroundColor) {
        immersiveBottomFadeStops(backgroundColor)
    }
    val bottomFadeHeight = immersiveBottomFadeHeight(frameHeight, isLight)

    // Header scrim makes the top band readable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(headerHeight + MyukoTheme.paddings.huge)
            .background(
                Brush.verticalGradient(
                    0.0f to Color.Black.copy(alpha = 0.55f),
                    0.75f to Color.Black.copy(alpha = 0.385f), // .55 * 0.7
                    1.0f to Color.Transparent,
                ),
            ),
    )
    // Bottom scrim above the reserved overlap, rising to its peak.
    Box(
        modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }
            .padding(bottom = reserved)
            .fillMaxWidth()
            .height(topScrimHeight)
            .background(Brush.verticalGradient(*topStops)),
    )
    // Only on dark backgrounds: a black band over the overlap region, fading from 0.55 alpha at
    // its top to clear.
    if (!isLight && reserved > 0.dp) {
        Box(
            modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }
                .fillMaxWidth()
                .height(reserved)
                .background(
                    Brush.verticalGradient(
                        0.0f to Color.Black.copy(alpha = 0.55f),
                        1.0f to Color.Transparent,
                    ),
                ),
        )
    }
    // Bottom fade flows the banner into the page background without a hard card border.
    Box(
        modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }
            .fillMaxWidth()
            .height(bottomFadeHeight)
            .background(Brush.verticalGradient(*fadeStops)),
    )
}

/** White single-line title with the font scale capped at 1.2. */
@Composable
private fun ImmersiveBannerTitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    // A blank title composes nothing at all, so no padded empty text takes up space.
    if (title.isBlank()) return
    val currentDensity = LocalDensity.current
    // The same 1.2 font-scale cap is used in immersiveBannerTitleLineHeight, so the indicator box
    // height matches the rendered title line.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = currentDensity.density,
            fontScale = currentDensity.fontScale.coerceAtMost(1.2f),
        ),
    ) {
        SingleText(
            text = title,
            modifier = modifier,
            color = Color.White,
            overflow = TextOverflow.Ellipsis,
            style = immersiveBannerTitleStyle(),
        )
    }
}

/** Measures the content [endPx] wider than the bounded max width while keeping the reported width. */
private fun Modifier.extendEnd(endPx: Int): Modifier {
    // A non-positive extension returns the modifier unchanged.
    if (endPx <= 0) return this
    return layout { measurable, constraints ->
        if (!constraints.hasBoundedWidth) {
            val placeable = measurable.measure(constraints)
            layout(placeable.width, placeable.height) { placeable.place(0, 0) }
        } else {
            // With maxWidth 1080px and endPx 120, the child is measured at exactly 1200px but
            // reports 1080px, so the extra 120px spills past the end edge; placeRelative mirrors
            // this to the left side under RTL.
            val extendedWidth = constraints.maxWidth + endPx
            val placeable = measurable.measure(
                constraints.copy(minWidth = extendedWidth, maxWidth = extendedWidth),
            )
            layout(constraints.maxWidth, placeable.height) { placeable.placeRelative(0, 0) }
        }
    }
}

/** Bottom padding of the immersive caption, above the content overlap. */
fun immersiveBannerCaptionBottom(): Dp = ImmersiveContentOverlap + ImmersiveBannerTitleBottom

/** Frame height minus the content overlap, never negative. */
fun immersiveBannerLayoutHeight(frameHeight: Dp): Dp =
    (frameHeight - ImmersiveContentOverlap).coerceAtLeast(0.dp)

@Composable
private fun immersiveBannerTitleLineHeight(): Dp {
    val currentDensity = LocalDensity.current
    val bannerDensity = Density(
        density = currentDensity.density,
        fontScale = currentDensity.fontScale.coerceAtMost(1.2f),
    )
    val textMeasurer = rememberTextMeasurer()
    val style = immersiveBannerTitleStyle()
    return remember(textMeasurer, style, bannerDensity) {
        with(bannerDensity) {
            textMeasurer.measure(
                text = "剧",
                style = style,
                density = bannerDensity,
            ).size.height.toDp()
        }
    }
}

@Composable
private fun immersiveBannerTitleStyle(): TextStyle =
    bannerCaptionTitleStyle(
        typography = MyukoTheme.typography,
        useWhiteText = true,
    )

/** Height of the bottom fade: the content overlap plus a light or dark extra band, at most [frameHeight]. */
fun immersiveBottomFadeHeight(frameHeight: Dp, isLight: Boolean): Dp =
    (ImmersiveContentOverlap + if (isLight) ImmersiveFadeAboveContent else ImmersiveFadeAboveContentDark)
        .coerceAtMost(frameHeight.coerceAtLeast(0.dp))

/** Smoothstep stops fading [color] in from clear at the top to its own alpha at the bottom. */
fun immersiveBottomFadeStops(color: Color, steps: Int = 8): Array<Pair<Float, Color>> =
    Array(steps + 1) { index ->
        val progress = index.toFloat() / steps
        progress to color.copy(alpha = color.alpha * (progress * progress * (3f - 2f * progress)))
    }

/**
 * Gradient position of the scrim peak, [ImmersiveScrimPeakAboveEdge] above the bottom edge.
 */
fun immersiveBottomScrimPeak(scrimHeight: Dp): Float {
    // A non-positive height returns 1, which also avoids dividing by zero below.
    if (scrimHeight <= 0.dp) return 1f

    // For a 126dp scrim this gives 1 - 24/126 ≈ 0.81; a scrim shorter than 24dp goes negative and
    // is clamped to 0.
    return (1f - ImmersiveScrimPeakAboveEdge / scrimHeight).coerceIn(0f, 1f)
}

/**
 * Black scrim stops rising from clear to [peak], then fading back out towards the bottom.
 */
fun immersiveBottomScrimStops(peak: Float, steps: Int = 8): Array<Pair<Float, Color>> {
    val boundedPeak = peak.coerceIn(0f, 1f)
    fun smooth(progress: Float): Float = progress * progress * (3f - 2f * progress)

    // steps + 1 stops from 0 to the peak, with alpha growing quadratically to 0.55 at the peak.
    val rising = Array(steps + 1) { index ->
        val progress = index.toFloat() / steps.toFloat()
        val y = progress * boundedPeak
        y to Color.Black.copy(alpha = 0.55f * progress * progress)
    }
    // A peak of 1 has no room below it, so the rising part alone is the whole gradient.
    if (boundedPeak >= 1f) return rising

    // The falling stops start one step after the peak so no position repeats, and alpha follows 1
    // - smoothstep down to 0 at position 1; peak 0.5 with 8 steps gives positions 0.5625 through
    // 1.
    val falling = Array(steps) { index ->
        val progress = (index + 1).toFloat() / steps.toFloat()
        val y = boundedPeak + (1f - boundedPeak) * progress
        y to Color.Black.copy(alpha = 0.55f * (1f - smooth(progress)))
    }
    // At peak 0 every rising stop would sit at position 0, so a single full-alpha stop replaces
    // them.
    return if (boundedPeak <= 0f) {
        arrayOf(0f to Color.Black.copy(alpha = 0.55f)) + falling
    } else {
        rising + falling
    }
}

/**
 * Reports a layout height [overlap] shorter than the measured content, so the following
 * content overlaps its bottom.
 */
private fun Modifier.immersiveContentOverlap(overlap: Dp): Modifier {
    // A non-positive overlap leaves the modifier unchanged.
    if (overlap <= 0.dp) return this

    return layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // The overlap is clamped to the measured height, so the reported height is never negative;
        // the content is still placed at full size and draws into the following content.
        val overlapPx = overlap.roundToPx().coerceIn(0, placeable.height)
        val layoutHeight = placeable.height - overlapPx
        layout(placeable.width, layoutHeight) {
            placeable.place(0, 0)
        }
    }
}

/**
 * Luminance above 0.5 counts as light; this picks both the scrim peak and the fade band height.
 */
fun immersiveFadeIsLight(color: Color): Boolean = color.luminance() > 0.5f

/**
 * Guards pointer input in the collapsed [overlap] band at the bottom.
 */
private fun Modifier.immersiveOverlapTapGuard(overlap: Dp): Modifier =
    pointerInput(overlap) {
        val overlapPx = overlap.toPx()
        awaitEachGesture {
            // Listening in the Initial pass sees each press before the pager and image click
            // handlers, and requireUnconsumed = false catches presses that are already consumed.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // size is the full frame here because this modifier sits after height, so the band is
            // the bottom overlap in pixels; handlers that skip consumed events then ignore presses
            // there.
            if (down.position.y >= size.height - overlapPx) {
                down.consume()
            }
        }
    }

/**
 * Bottom of the immersive phone card, from the theme's small and huge paddings at 16:9.
 */
@Composable
fun immersivePhoneCardBottom(
    screenWidth: Dp,
    topPadding: Dp,
    headerHeight: Dp,
): Dp {
    // Delegates to a shared card-bottom helper with the theme's small padding as content, huge
    // padding as inset and a 16:9 aspect ratio.
    val tokens = MyukoTheme
    return tencentBannerCardBottom(
        screenWidth = screenWidth,
        topPadding = topPadding,
        headerHeight = headerHeight,
        content = tokens.paddings.small,
        inset = tokens.paddings.huge,
        aspectRatio = 16f / 9f,
    )
}
