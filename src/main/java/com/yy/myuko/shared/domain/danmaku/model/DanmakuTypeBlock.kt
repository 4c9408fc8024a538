/*
 * Keeps one hide flag per danmaku block type as an immutable value: isBlocked reads a flag, with
 * returns an edited copy, and isColorful classifies a color string.
 */
package com.yy.myuko.shared.domain.danmaku.model

/**
 * Fine-grained control over which danmaku kinds to hide.
 */
data class DanmakuTypeBlock(
    val scroll: Boolean = false,
    val top: Boolean = false,
    val bottom: Boolean = false,
    val colorful: Boolean = false,
    val count: Boolean = false,
    val advanced: Boolean = false,
) {
    /**
     * True when at least one kind is hidden; false for the all-default instance.
     */
    val any: Boolean get() = scroll || top || bottom || colorful || count || advanced

    fun isBlocked(type: DanmakuBlockType): Boolean = when (type) {
        DanmakuBlockType.Scroll -> scroll
        DanmakuBlockType.Top -> top
        DanmakuBlockType.Bottom -> bottom
        DanmakuBlockType.Colorful -> colorful
        DanmakuBlockType.Count -> count
        DanmakuBlockType.Advanced -> advanced
    }

    /**
     * Returns a copy in which only the flag for type changes, leaving this instance as it was.
     */
    fun with(type: DanmakuBlockType, blocked: Boolean): DanmakuTypeBlock = when (type) {
        DanmakuBlockType.Scroll -> copy(scroll = blocked)
        DanmakuBlockType.Top -> copy(top = blocked)
        DanmakuBlockType.Bottom -> copy(bottom = blocked)
        DanmakuBlockType.Colorful -> copy(colorful = blocked)
        DanmakuBlockType.Count -> copy(count = blocked)
        DanmakuBlockType.Advanced -> copy(advanced = blocked)
    }

    companion object {
        /**
         * True when [colorHex] is a real (non-white) color. Accepts `#RRGGBB` or `#AARRGGBB`.
         */
        fun isColorful(colorHex: String): Boolean {
            val hex = colorHex.trim().removePrefix("#")
            // Only 6 or 8 hex digits pass; for 8, the leading alpha pair is dropped, so
            // "#80FF0000" is read as FF0000.
            val rgb = when (hex.length) {
                6 -> hex
                8 -> hex.substring(2)
                else -> return false
            }
            // A non-hex digit makes toIntOrNull return null, giving false; only white FFFFFF
            // fails, so black 000000 counts as colorful.
            return rgb.toIntOrNull(16)?.let { it != 0xFFFFFF } ?: false
        }
    }
}
