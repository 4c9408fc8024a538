/*
 * Lays out a row of equal-width tabs, with a caller-supplied indicator and divider, inside one
 * SubcomposeLayout that measures three separate slots in a fixed order. The tabs slot is measured
 * first, because its height decides where the indicator's bottom edge sits. The indicator then
 * gets the computed per-tab ranges and the selected index. Both the indicator and the divider are
 * measured at the full available width. DefaultAnimatedIndicator is one indicator that can be
 * passed in: it reads those ranges and slides a bar between them. The two private Density helpers
 * handle the px/Dp conversions that both steps need.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * 通用等宽 Tab 行：tabs 均分一行，指示器（indicator）底边对齐 tab 行底边，最底是分割线（divider）。
 * 各段内容都走 subcompose 排版，并把指示器高度纳入父高度，下划线不会溢出 SubcomposeLayout 边界。
 * 不预设样式：指示器与分割线由调用方注入。
 */
@Composable
fun FixedTabRow(
    index: Int,
    onTabSelected: (Int) -> Unit,
    tabs: @JvmSuppressWildcards(suppress = false) List<@Composable (Boolean) -> Unit>,
    modifier: Modifier = Modifier,
    values: PaddingValues = PaddingValues(horizontal = 0.dp),
    indicator: @Composable (tabPositions: List<TabRange>, index: Int) -> Unit = { _, _ -> },
    divider: @Composable () -> Unit = {},
) {
    val density = LocalDensity.current

    SubcomposeLayout(
        modifier = modifier,
    ) { constraints: Constraints ->
        val maxWidth = constraints.maxWidth
        // Clamped to at least 1 so that an empty tab list never divides by zero; with no tabs,
        // tabPositions still holds one range.
        val tabCount = tabs.size.coerceAtLeast(1)
        // 等宽 tab：总可用宽度（扣除左右 padding）平分给每个 tab；指示器按这些宽度定位。
        val direction = LayoutDirection.Ltr
        // Padding is resolved with a fixed left-to-right direction, so the left padding used here
        // matches the leftPaddingPx offset below. For example, at density 2 with 16dp on each
        // side, 64px is removed from a maxWidth of 1000, leaving 936.
        val totalPx = maxWidth - density.roundToPx(
            values.calculateLeftPadding(direction) + values.calculateRightPadding(direction)
        )
        // Integer division drops the remainder: 936 px over 3 tabs gives 312 each, while 1000 px
        // over 3 gives 333, leaving 1 px unassigned.
        val tabWidthPx = totalPx.coerceAtLeast(0) / tabCount

        // The minimum width and height are reset to 0 so the Row reports its natural height rather
        // than one stretched by the parent's constraints. Only the Row, the slot's single root, is
        // measured.
        val tabsPlaceable =
            subcompose("tabs") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(values),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    tabs.forEachIndexed { tabIndex, tab ->
                        Box(
                            modifier = Modifier
                                .width(density.toDp(tabWidthPx))
                                .wrapContentHeight()
                                .clickable(
                                    interactionSource = null,
                                    indication = LocalFocusRingOnlyIndication.current,
                                    onClick = { onTabSelected(tabIndex) },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Each tab lambda receives only whether it is the selected one; its
                            // own index is used just for the click callback.
                            tab(tabIndex == index)
                        }
                    }
                }
            }.first().measure(constraints.copy(minWidth = 0, minHeight = 0))

        // tab 行的高度。
        val tabsHeight = tabsPlaceable.height

        // 指示器位置按等宽网格算（第 i 个 tab 占 [i*tabWidthPx, (i+1)*tabWidthPx)，再加上左 padding）。
        val leftPaddingPx = density.roundToPx(values.calculateLeftPadding(direction))
        // Ranges are built from the same grid as tabWidthPx. With a 32px left padding and 312px
        // tabs, tab 1 spans from 344 to 656 px before being converted to Dp.
        val tabPositions = List(tabCount) { i ->
            val startPx = leftPaddingPx + i * tabWidthPx
            TabRange(left = density.toDp(startPx), right = density.toDp(startPx + tabWidthPx))
        }

        // The indicator is measured after the tab ranges exist, because it needs them. The
        // TopStart Box wrapper gives the indicator a full-width parent, and Constraints.fixedWidth
        // leaves its height unbounded, so its height is whatever it draws.
        val indicatorPlaceables = subcompose("indicator") {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                indicator(tabPositions, index)
            }
        }.map { it.measure(Constraints.fixedWidth(maxWidth)) }

        // 分割线放在整体底部。
        val dividerPlaceables = subcompose("divider") {
            divider()
        }.map { it.measure(Constraints.fixedWidth(maxWidth)) }

        // An empty slot contributes 0, so the default no-op indicator and divider add no height.
        val indicatorHeight = indicatorPlaceables.maxOfOrNull { it.height } ?: 0
        val dividerHeight = dividerPlaceables.maxOfOrNull { it.height } ?: 0

        // 父容器高度 = max(tab 行, 指示器) + 分割线，为指示器预留空间，防越界裁切。
        val layoutHeight = maxOf(tabsHeight, indicatorHeight) + dividerHeight

        // The indicator and divider are placed after the tabs so that they draw over them.
        layout(maxWidth, layoutHeight) {
            tabsPlaceable.placeRelative(x = 0, y = 0)

            // 指示器底边对齐 tab 行底边。
            indicatorPlaceables.forEach { placeable ->
                placeable.placeRelative(x = 0, y = tabsHeight - placeable.height)
            }
            // Each divider is anchored to the bottom of the total height, below any extra space
            // the indicator reserved.
            dividerPlaceables.forEach { placeable ->
                placeable.placeRelative(x = 0, y = layoutHeight - placeable.height)
            }
        }
    }
}

/**
 * 默认指示器：在选中 tab 的区间内画一条底部横条，切换 tab 时左右边缘分别动画滑动。
 * 下标越界或没有 tab 时不绘制。
 */
@Composable
fun DefaultAnimatedIndicator(
    positions: List<TabRange>,
    index: Int,
    height: Dp = 3.dp,
    color: Color = MyukoTheme.colorScheme.brandColor,
    shape: Shape = RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp),
    animationSpec: FiniteAnimationSpec<Dp> = spring(dampingRatio = 1f, stiffness = 400f),
) {
    // Returning early keeps positions[it] in the animations below from being called with an index
    // that is out of range.
    if (positions.isEmpty() || index < 0 || index >= positions.size) return

    // A single transition keyed on the index drives both edges together, so they start and
    // retarget in step when the selection changes.
    val transition = updateTransition(targetState = index, label = "tab-indicator")
    // With the default spring, dampingRatio 1 is critically damped, so each edge settles without
    // overshooting its target tab boundary.
    val left by transition.animateDp(transitionSpec = { animationSpec }, label = "left") { positions[it].left }
    val right by transition.animateDp(transitionSpec = { animationSpec }, label = "right") { positions[it].right }

    // BottomStart places the bar at the bottom left of its full-width parent, and the offset then
    // moves it to the animated left edge. Its width is recomputed from both animated edges on
    // every frame.
    Box(
        Modifier
            .fillMaxWidth()
            .wrapContentSize(Alignment.BottomStart)
            .offset(x = left)
            .width(right - left)
            .height(height)
            .clip(shape)
            .background(color)
    )
}

// Pixel and Dp conversions at [Density] for code that holds a density rather than runs in its scope.
private fun Density.roundToPx(value: Dp): Int = value.roundToPx()

/**
 * Both helpers simply forward to the Density conversions, so they can be called on a captured
 * density value.
 */
private fun Density.toDp(px: Int): Dp = px.toDp()
