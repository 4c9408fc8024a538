package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.SkeletonColors
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.shared.presentation.screen.main.home.CategoriesLoadState
import com.yy.myuko.shared.presentation.screen.main.home.CategoryUiModel
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceBackend

/** 占位块底色。 */
private val SkeletonNeutralBase = SkeletonColors.blockLight

private val LocalHomeSkeletonShimmer = staticCompositionLocalOf<HomeSkeletonShimmer?> { null }

/**
 * Cosine and sine of the 35° band direction. They must change together so that (cos, sin) stays a
 * unit vector: 0.8192² + 0.5736² ≈ 1.
 */
private const val HomeSkeletonShimmerAngleCos = 0.8192f // 35°
private const val HomeSkeletonShimmerAngleSin = 0.5736f

@Composable
private fun HomeCategoriesSection(
    loadState: CategoriesLoadState,
    pagerState: PagerState,
    localization: BindsValue,
    topInsetPx: Float,
    bottomInsetPx: Float,
    scaffoldState: HomeScaffoldState,
    itemViewCache: Map<Int, ItemHostEntry>,
    headerContent: @Composable (List<CategoryUiModel>, (CategoryUiModel) -> Unit) -> Unit,
    screenHeight: Float,
    onSelectCategory: (CategoryUiModel) -> Unit,
    immersiveLayout: HomeImmersiveLayout,
    categoriesForPager: State<List<CategoryUiModel>>,
    selectedIndexForPager: State<Int>,
    immersiveExtraBottomDp: Dp,
) {
    HomeCategoriesArea(
        loadState = loadState,
        pagerState = pagerState,
        categories = categoriesForPager.value,
        selectedIndex = selectedIndexForPager.value,
        localization = localization,
        topInsetPx = topInsetPx,
        bottomInsetPx = bottomInsetPx,
        scaffoldState = scaffoldState,
        itemViewCache = itemViewCache,
        headerContent = headerContent,
        screenHeight = screenHeight,
        onSelectCategory = onSelectCategory,
        immersiveLayout = immersiveLayout,
        immersiveExtraBottomDp = immersiveExtraBottomDp,
    )
}

@Composable
private fun HomeHeaderSection(
    headerContent: @Composable (List<CategoryUiModel>, (CategoryUiModel) -> Unit) -> Unit,
    categories: List<CategoryUiModel>,
    onSelectCategory: (CategoryUiModel) -> Unit,
) {
    // Reading enabled once keeps begin and end paired, even if tracing is toggled while the header
    // composes.
    val traceActive = homeTraceBackend.enabled()
    if (traceActive) homeTraceBackend.begin("Home:Header")
    headerContent(categories, onSelectCategory)
    if (traceActive) homeTraceBackend.end()
}

@Composable
private fun SkeletonBanner(
    screenWidth: Dp,
    screenHeight: Dp,
) {
    // Clamped at zero so a narrow screen cannot give a negative size.
    val maxW = (screenWidth - MyukoTheme.paddings.huge * 2).coerceAtLeast(0.dp)
    // A non-finite height places no height cap on the banner.
    val maxH = if (screenHeight.value.isFinite()) screenHeight * 0.5f else Dp.Infinity
    // The banner keeps a height/width ratio of 0.45. With a width of 360dp it is 162dp tall; with
    // the cap at 150dp it becomes about 333dp × 150dp.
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

@Composable
private fun SkeletonBlock(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
) {
    val shimmer = LocalHomeSkeletonShimmer.current
    // This is written on layout and read only inside drawBehind, so a new position causes a redraw
    // rather than a recomposition.
    val windowRect = remember { mutableStateOf(Offset.Zero) }
    // Clipping before drawBehind keeps the base and the band inside the shape.
    val clipped = modifier.clip(shape)
    Box(
        modifier =
            clipped
                .onGloballyPositioned { coords ->
                    windowRect.value = coords.localToWindow(Offset.Zero)
                }
                .drawBehind {
                    val sm = shimmer
                    // With no shimmer provided, the block is drawn flat in the neutral base
                    // colour.
                    if (sm == null) {
                        drawRect(color = SkeletonNeutralBase)
                        return@drawBehind
                    }
                    drawRect(color = sm.base)
                    // Both positions are window coordinates, so the difference is this block's
                    // offset from the shimmer root.
                    val delta = windowRect.value - sm.rootPositionInWindow.value
                    // 把相对根布局的偏移投影到光带方向上的一维坐标 u。
                    val u = delta.x * HomeSkeletonShimmerAngleCos +
                        delta.y * HomeSkeletonShimmerAngleSin
                    // Sweeps the band centre from -bandPx to spanPx + bandPx, so the band starts
                    // and ends fully off the span. With bandPx 100 and spanPx 1000, progress 0
                    // puts it at -100 and progress 1 at 1100.
                    val bandCenter =
                        -sm.bandPx + (sm.spanPx + sm.bandPx * 2f) * sm.progress.value
                    // Subtracting u moves the shared band into this block's local frame. Every
                    // block then shows the same band as it crosses the root, instead of each block
                    // running its own.
                    val start = bandCenter - sm.bandPx - u
                    // The gradient covers 2 × bandPx along the band direction, with the highlight
                    // at its midpoint.
                    val end = bandCenter + sm.bandPx - u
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
