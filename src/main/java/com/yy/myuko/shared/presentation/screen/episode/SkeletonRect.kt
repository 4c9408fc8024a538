/*
 * One skeleton block's pixel rectangle; bottom is derived as y plus h.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 骨架屏中一块的位置与大小（px）。 */
data class SkeletonRect(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
) {
    val bottom: Float get() = y + h
}
