/*
 * Computes layout values for the home guess-you-like list: how many columns fit a width, and at
 * which point pagination fires, plus two theme-based spacings that can only be read inside
 * composition.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.annotation.FloatRange
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.yy.myuko.core.lang.math.ceilDiv
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import kotlin.math.roundToInt

/** 按条目最小宽度和间距计算一行可放下的列数，至少为 1。 */
fun calculateGuessYouLikeChunksSize(
    totalWidth: Dp,
    horizontalPadding: Dp,
    itemMinWidth: Dp = GuessYouLikeLayoutDefaults.itemMinWidth,
    itemSpacing: Dp,
): Int =
    ((totalWidth - horizontalPadding) / (itemMinWidth + itemSpacing / 2))
        .toInt().coerceAtLeast(1)

/**
 * 计算首页猜你喜欢分页的触发位置。
 *
 * 阈值随 pageSize 一起变化，pageSize 不大于 0 时返回 0，否则至少为 1。
 */
internal fun calculatePaginationThreshold(
    pageSize: Int,
    itemCount: Int = 40,
    @FloatRange(from = 0.0, to = 1.0)
    ratio: Float = 0.8f,
): Int {
    if (pageSize <= 0) return 0

    // Example with the defaults: pageSize 4 gives 10 columns, and 10 × 0.8 rounds to a threshold
    // of 8.
    val columnCount = ceilDiv(itemCount, pageSize)
    // Clamping ratio keeps out-of-range input usable, and the lower bound means ratio 0 still
    // yields 1.
    return (columnCount * ratio.coerceIn(0f, 1f)).roundToInt().coerceAtLeast(1)
}

/** 首页猜你喜欢内容区共享横向边距。 */
val GuessYouLikeContentHorizontalPadding: Dp
    /**
     * Composable because it reads theme paddings; the value is twice the huge padding.
     */
    @Composable
    get() = MyukoTheme.paddings.huge * 2

/** 首页猜你喜欢的条目间距。 */
val GuessYouLikeItemSpacing: Dp
    @Composable
    get() = MyukoTheme.paddings.medium

/** 返回首页猜你喜欢的分页触发点。 */
fun homeGuessPaginationThreshold(pageSize: Int): Int = calculatePaginationThreshold(pageSize)
