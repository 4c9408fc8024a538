/*
 * Four screen shapes, one for each pair of wide and full flags. changeViewportRatio and changeFull
 * both rebuild the mode through composeMode, which returns the entry matching both flags.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 画面形态：横竖比例（窄/宽）× 是否全屏。 */
enum class ScreenMode(val isWide: Boolean, val isFull: Boolean) {
    NarrowNormal(isWide = false, isFull = false),
    NarrowFull(isWide = false, isFull = true),
    WideNormal(isWide = true, isFull = false),
    WideFull(isWide = true, isFull = true),
    ;

    /** 只换比例，保留全屏与否。 */
    fun changeViewportRatio(isWide: Boolean): ScreenMode = composeMode(isWide, isFull)

    /** 只换全屏与否，保留比例。 */
    fun changeFull(isFull: Boolean): ScreenMode = composeMode(isWide, isFull)

    companion object {
        // Every one of the four flag pairs has an entry, so first finds a match for any input.
        fun composeMode(isWide: Boolean, isFull: Boolean): ScreenMode =
            entries.first { it.isWide == isWide && it.isFull == isFull }
    }
}
