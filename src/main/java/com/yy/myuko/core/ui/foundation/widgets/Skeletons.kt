/*
 * Shared pieces for skeleton placeholders: the easing and band width of the shimmer sweep, a dark
 * check read from the actual dark mode composition local, the block colour picked by
 * SkeletonColors from that check, and a themed card container that clips its content.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** Easing of the skeleton shimmer sweep: slow at both ends. */
val SkeletonShimmerEasing: Easing = CubicBezierEasing(0.4f, 0f, 0.6f, 1f)

/** Same easing as [SkeletonShimmerEasing]. */
@get:JvmName("skeletonShimmerEasingAlias")
val skeletonShimmerEasing: Easing get() = SkeletonShimmerEasing

/** Width of the shimmer's bright band. */
val SkeletonShimmerBandWidth: Dp = 120.dp

/**
 * Read-only composable that reads only LocalActualDarkMode, so callers recompose when that local
 * changes. Any value other than ActualDarkMode.Dark counts as light.
 */
@Composable
@ReadOnlyComposable
fun isSkeletonDark(): Boolean = LocalActualDarkMode.current == ActualDarkMode.Dark

/**
 * Hands the dark flag to SkeletonColors.block, so the block colour follows the same actual dark
 * mode as isSkeletonDark.
 */
@Composable
@ReadOnlyComposable
fun skeletonBlockColor(): Color = SkeletonColors.block(isSkeletonDark())

/** A card: content on [backgroundColor] with the medium shape. */
@Composable
fun MyukoCard(
    modifier: Modifier = Modifier,
    backgroundColor: Color = MyukoTheme.colorScheme.bgColorContainer,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = MyukoTheme.shapes.medium
    // clip keeps children inside the rounded shape. background takes the same shape so the fill
    // matches the clip exactly.
    Box(modifier = modifier.clip(shape).background(backgroundColor, shape), content = content)
}
