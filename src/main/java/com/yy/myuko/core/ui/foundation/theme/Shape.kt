/*
 * Defines shapes with fixed corner radii, a composition local for the theme's shapes, and
 * extensions that copy a RoundedCornerShape with chosen corners set to zero. The left and right
 * parameters map to start and end corners, so in a right-to-left layout they swap sides on screen.
 */
package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

val Shape0 = RoundedCornerShape(0.dp)
val Shape2 = RoundedCornerShape(2.dp)
val Shape4 = RoundedCornerShape(4.dp)
val Shape6 = RoundedCornerShape(6.dp)
val Shape8 = RoundedCornerShape(8.dp)
val Shape12 = RoundedCornerShape(12.dp)
val Shape16 = RoundedCornerShape(16.dp)
val Shape20 = RoundedCornerShape(20.dp)
val Shape28 = RoundedCornerShape(28.dp)
val Shape32 = RoundedCornerShape(32.dp)
val Shape48 = RoundedCornerShape(48.dp)
val Shape50 = RoundedCornerShape(50.dp)

/**
 * Because this local is static, changing the provided value recomposes everything below the
 * provider; reads with no provider get a new MyukoShapes().
 */
val LocalShapes = staticCompositionLocalOf { MyukoShapes() }

/** Returns a copy with the selected corners squared off. */
fun RoundedCornerShape.disable(
    topLeft: Boolean = false,
    topRight: Boolean = false,
    bottomLeft: Boolean = false,
    bottomRight: Boolean = false,
): RoundedCornerShape {
    // Example: Shape8.disable(topLeft = true) gives a 0dp top-start corner and keeps the other
    // three at 8dp.
    return this.copy(
        topStart = if (topLeft) CornerSize(0.dp) else topStart,
        topEnd = if (topRight) CornerSize(0.dp) else topEnd,
        bottomEnd = if (bottomRight) CornerSize(0.dp) else bottomEnd,
        bottomStart = if (bottomLeft) CornerSize(0.dp) else bottomStart
    )
}

/** Returns a copy that keeps only the selected corners rounded. */
fun RoundedCornerShape.enable(
    topLeft: Boolean = false,
    topRight: Boolean = false,
    bottomLeft: Boolean = false,
    bottomRight: Boolean = false,
): RoundedCornerShape {
    // With no arguments every corner becomes 0dp; Shape12.enable(bottomLeft = true) keeps only a
    // 12dp bottom-start corner.
    return this.copy(
        topStart = if (topLeft) topStart else CornerSize(0.dp),
        topEnd = if (topRight) topEnd else CornerSize(0.dp),
        bottomEnd = if (bottomRight) bottomEnd else CornerSize(0.dp),
        bottomStart = if (bottomLeft) bottomStart else CornerSize(0.dp)
    )
}

/**
 * Shape16.top() keeps both 16dp top corners and flattens the bottom ones.
 */
fun RoundedCornerShape.top(): RoundedCornerShape =
    enable(topLeft = true, topRight = true)
