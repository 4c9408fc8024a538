/*
 * The banner overlay report: what a banner that runs under the home header tells the immersive
 * scaffold. Each banner style keeps one BannerOverlayReport per category page, registered in the
 * scaffold's overlays under the category id. The report carries the style's backdrop and header
 * policy, the backdrop content (colours or image of the current page), the banner's position in
 * the root and the header backdrop colour of the current page. The scaffold derives the header
 * appearance from it (headerAppearance), draws the backdrop behind the pages (BannerBackdropLayer)
 * and hands it to the window backdrop (bannerBackdropBounds).
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.widgets.rememberAsyncImagePainter
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.HomeImmersiveScaffoldState
import kotlin.math.roundToInt

/**
 * What one banner reports to the immersive scaffold. Position and header colour are snapshot
 * state, so the scaffold's readers follow them without a new report.
 */
@Stable
class BannerOverlayReport internal constructor(spec: BannerStyleSpec) {
    /** The style's backdrop behind the banner and the header. */
    val backdrop: BannerBackdropSpec = spec.backdrop

    /** The style's header decoration policy. */
    val headerPolicy: BannerHeaderPolicy = spec.header

    /** Colours or image of the current page that the backdrop is drawn from; null draws none. */
    var content: BannerBackdropContent? by mutableStateOf(null)
        internal set

    /** Header backdrop colour of the current page; null while it is not known. */
    var headerBackdropArgb: Int? by mutableStateOf(null)
        internal set

    private var positioned by mutableStateOf(false)
    private var rootX by mutableFloatStateOf(0f)
    private var rootY by mutableFloatStateOf(0f)
    private var heightPx by mutableIntStateOf(0)

    /** Bottom of the banner's content (e.g. the card) from the banner's top; 0 means its full height. */
    var contentBottomPx by mutableFloatStateOf(0f)
        private set

    /** Left edge of the banner in the root, in pixels. */
    internal val xInRoot: Float get() = rootX

    /** Top of the banner in the root, in pixels. */
    internal val yInRoot: Float get() = rootY

    /** Height of the banner, in pixels; the backdrop reaches down to its bottom. */
    internal val height: Int get() = heightPx

    internal val isPositioned: Boolean get() = positioned

    /** Records the banner's place in the root and the bottom of its content within it. */
    fun updatePosition(coordinates: LayoutCoordinates, contentBottomPx: Float) {
        val position = coordinates.positionInRoot()
        rootX = position.x
        rootY = position.y
        heightPx = coordinates.size.height
        this.contentBottomPx = contentBottomPx
        positioned = true
    }
}

/**
 * The banner's backdrop bounds relative to [origin] (a point in the root); null until the banner
 * has been laid out.
 */
fun bannerBackdropBounds(report: BannerOverlayReport, origin: Offset): BannerBackdropBounds? {
    if (!report.isPositioned) return null
    return BannerBackdropBounds(
        (report.xInRoot - origin.x).roundToInt(),
        (report.yInRoot - origin.y).roundToInt(),
        report.height,
    )
}

/**
 * The report of one banner, kept in [immersive]'s overlays under [categoryId] while in
 * composition. Without a scaffold or category the report is still made, but not registered.
 */
@Composable
fun rememberBannerOverlayReport(
    immersive: HomeImmersiveScaffoldState?,
    categoryId: String?,
    spec: BannerStyleSpec,
    backdrop: BannerBackdropContent?,
): BannerOverlayReport {
    val report = remember(spec) { BannerOverlayReport(spec) }
    SideEffect { report.content = backdrop }
    if (immersive != null && categoryId != null) {
        DisposableEffect(immersive, categoryId, report) {
            immersive.overlays[categoryId] = report
            onDispose {
                // A newer report of the same category may already have taken the slot.
                if (immersive.overlays[categoryId] === report) immersive.overlays.remove(categoryId)
            }
        }
    }
    return report
}

/**
 * Keeps [updater]'s header backdrop colour at [argbFor] of the current page's url. Colours that
 * arrive later (sampled asynchronously) are picked up as they land.
 */
@Composable
fun ReportHeaderBackdropEffect(
    updater: BannerOverlayReport,
    pagerState: PagerState,
    bannerUrls: List<String>,
    argbFor: (String) -> Int?,
) {
    val currentArgbFor by rememberUpdatedState(argbFor)
    LaunchedEffect(updater, pagerState, bannerUrls) {
        snapshotFlow {
            bannerUrls.getOrNull(actualBannerIndex(pagerState, bannerUrls.size))
                ?.let { currentArgbFor(it) }
        }.collect { updater.headerBackdropArgb = it }
    }
}

/** Index into the banner list of the pager's current (virtual) page; 0 for an empty list. */
fun actualBannerIndex(pagerState: PagerState, pageCount: Int): Int =
    if (pageCount <= 0) 0 else pagerState.currentPage.mod(pageCount)

/**
 * Header appearance for the current banner. With the immersive header shown, the report's header
 * backdrop colour decides the tone; otherwise the header keeps the page's own look.
 */
fun headerAppearance(
    report: BannerOverlayReport?,
    showsImmersiveHeader: Boolean,
    pageColorArgb: Int,
): BannerHeaderAppearance = headerAppearance(
    backdropColor = if (showsImmersiveHeader) report?.headerBackdropArgb else null,
    isDarkTheme = !isLightBannerCover(pageColorArgb),
    pageColorArgb = pageColorArgb,
    policy = report?.headerPolicy ?: BannerHeaderPolicy.Default,
)

/**
 * Header appearance over [backdropColor]: a light backdrop takes dark text ([BannerHeaderTone.Light])
 * and dark status bar icons, a dark one light text, light icons and a text shadow. Without a
 * backdrop the header sits on the page: no tone of its own, colours after [isDarkTheme].
 */
fun headerAppearance(
    backdropColor: Int?,
    isDarkTheme: Boolean,
    pageColorArgb: Int,
    policy: BannerHeaderPolicy = BannerHeaderPolicy.Default,
): BannerHeaderAppearance {
    val overlaid = backdropColor != null
    val tone = when {
        backdropColor != null ->
            if (isLightBannerCover(backdropColor)) BannerHeaderTone.Light else BannerHeaderTone.Dark
        isDarkTheme -> BannerHeaderTone.Dark
        else -> BannerHeaderTone.Light
    }
    val lightText = overlaid && tone == BannerHeaderTone.Dark
    val colors = BannerHeaderColors(
        policy = policy,
        backdropArgb = backdropColor ?: pageColorArgb,
        overlaid = overlaid,
        tone = tone,
        selectedTab = if (lightText) Color.White else null,
        unselectedTab = if (lightText) Color.White.copy(alpha = policy.unselectedTabAlpha) else null,
        tabUnderline = if (lightText) Color.White.copy(alpha = policy.underlineAlphaOnDark) else null,
    )
    return BannerHeaderAppearance(
        tone = if (overlaid) tone else null,
        textShadow = overlaid,
        lightStatusBarIcons = lightText,
        colors = colors,
        darkStatusBarIcons = overlaid && tone == BannerHeaderTone.Light,
        statusBarBackdropArgb = backdropColor,
    )
}

/**
 * Draws the backdrops of all [overlays] behind the pages, each at its banner's horizontal place
 * (so they slide with the category pager) from the top down to the banner's bottom.
 * [originInRootProvider] gives this layer's top-left in the root.
 */
@Composable
fun BannerBackdropLayer(
    overlays: Map<String, BannerOverlayReport>,
    originInRootProvider: () -> Offset,
) {
    Box(Modifier.fillMaxSize().clipToBounds()) {
        overlays.values.forEach { report ->
            val content = report.content
            if (content != null && report.backdrop.fill != BannerBackdropFill.None) {
                BannerBackdrop(report, content, originInRootProvider)
            }
        }
    }
}

@Composable
private fun BannerBackdrop(
    report: BannerOverlayReport,
    content: BannerBackdropContent,
    originInRootProvider: () -> Offset,
) {
    val spec = report.backdrop
    val placement = Modifier.layout { measurable, constraints ->
        val bounds = bannerBackdropBounds(report, originInRootProvider())
        val bottom = bounds?.let { it.y + it.height }?.coerceAtLeast(0) ?: 0
        val width = constraints.maxWidth
        val placeable = measurable.measure(Constraints.fixed(width, bottom))
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.place((report.xInRoot - originInRootProvider().x).roundToInt(), 0)
        }
    }
    val fade = Modifier
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            val bounds = bannerBackdropBounds(report, originInRootProvider())
            val fadeStart = if (bounds == null || size.height <= 0f) {
                0f
            } else {
                backdropFadeStartPx(spec.extent, bounds, spec.fadeLength.toPx()) / size.height
            }
            drawRect(
                Brush.verticalGradient(fadeStart.coerceIn(0f, 1f) to Color.Black, 1f to Color.Transparent),
                blendMode = BlendMode.DstIn,
            )
        }
    when (spec.fill) {
        BannerBackdropFill.None -> Unit
        BannerBackdropFill.Solid -> Box(
            placement.then(fade).drawBehind { drawRect(content.colorAtScroll()) },
        )
        BannerBackdropFill.Blur -> {
            val url = content.currentUrl() ?: return
            Box(placement.then(fade).clipToBounds()) {
                Image(
                    painter = rememberAsyncImagePainter(url),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = spec.blurScale
                            scaleY = spec.blurScale
                        }
                        .blur(BannerBackdropBlurRadius),
                )
                Box(
                    Modifier
                        .fillMaxSize()
                        .drawBehind { drawRect(Color.White.copy(alpha = spec.blurLighten)) },
                )
            }
        }
    }
}

private val BannerBackdropBlurRadius = 24.dp

/**
 * Where the fade to clear starts, in pixels from the layer top: [fadeLengthPx] above the banner
 * bottom for [BannerBackdropExtent.ToBannerBottom], at the given fraction of the banner for
 * [BannerBackdropExtent.FadeWithinArea] (as the window backdrop does).
 */
private fun backdropFadeStartPx(extent: BannerBackdropExtent, bounds: BannerBackdropBounds, fadeLengthPx: Float): Float {
    val bottom = (bounds.y + bounds.height).toFloat()
    return when (extent) {
        is BannerBackdropExtent.FadeWithinArea -> bounds.y + bounds.height * extent.fraction.coerceIn(0f, 1f)
        else -> bottom - fadeLengthPx
    }.coerceIn(0f, bottom.coerceAtLeast(0f))
}
