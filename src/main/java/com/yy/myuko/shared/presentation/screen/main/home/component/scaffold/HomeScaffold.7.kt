package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceBackend
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerBackdropLayer
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerHeaderAppearance
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerOverlayReport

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
    headerContent: @Composable (List<HomeHeaderBlock>, (HomeHeaderBlock) -> Unit) -> Unit,
    headerBlocks: List<HomeHeaderBlock>,
    onHeaderBlockClick: (HomeHeaderBlock) -> Unit,
    constraints: Constraints,
): MeasureResult {
    // 去掉最小宽高的宽松约束
    val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)

    // 记录布局最大宽度
    if (state.widthPx != constraints.maxWidth) state.widthPx = constraints.maxWidth

    // backdrop 按原始约束测量
    val backdropPlaceables = subcompose(HomeImmersiveSlot.Backdrop) {
        // The provider lambda is remembered once but reads state on each call, so later origin
        // values are picked up without creating a new lambda.
        BannerBackdropLayer(
            overlays = state.overlays,
            originInRootProvider = remember { { Offset(state.originInRootX, state.originInRootY) } },
        )
    }.map { it.measure(constraints) }

    // header 用宽松约束测量，最小宽度取满宽
    val headerPlaceables = subcompose(HomeImmersiveSlot.Header) {
        // The header is measured with minWidth equal to maxWidth and minHeight 0. It always spans
        // the full width, and its height follows its content.
        BannerOverlayHeaderTheme(appearance, fullscreenFollowingDark, fullscreenLuminanceState) {
            // onGloballyPositioned comes before windowInsetsPadding, so the measured size includes
            // the status bar padding. headerBottomPx is therefore the header's outer bottom edge
            // in root coordinates.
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
                // The flag is read once so that begin and end stay paired even if enabled()
                // changes while headerContent runs.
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
    // Only written when changed, so an unchanged height writes nothing. It is set before the body
    // is subcomposed, so the body sees this pass's value. With no header placeables it becomes 0.
    if (state.headerHeight != newHeaderHeight) state.headerHeight = newHeaderHeight

    // body 按原始约束测量
    val bodyPlaceables = subcompose(HomeImmersiveSlot.Body, body).map { it.measure(constraints) }

    // 叠放顺序：backdrop → body → header
    return layout(constraints.maxWidth, constraints.maxHeight) {
        // Placement order sets drawing order: the header, placed last, draws over the body, and
        // the body draws over the backdrop.
        backdropPlaceables.forEach { it.placeRelative(0, 0) }
        bodyPlaceables.forEach { it.placeRelative(0, 0) }
        headerPlaceables.forEach { it.placeRelative(0, 0) }
    }
}

/**
 * A null pageKey returns null without querying state.
 */
private fun overlayFor(state: HomeImmersiveScaffoldState, pageKey: String?): BannerOverlayReport? =
    pageKey?.let { state.overlay(it) }

/**
 * A null pageKey passes a null banner bottom.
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

private fun setFadeRange(state: HomeImmersiveScaffoldState, value: Float) {
    state.fadeRangePx = value
}
