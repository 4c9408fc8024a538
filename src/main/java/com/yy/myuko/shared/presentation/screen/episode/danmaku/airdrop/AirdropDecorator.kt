package com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop

import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.ui.DanmakuDecoration
import com.yy.myuko.feature.danmaku.ui.DanmakuDecorator

import kotlin.math.roundToInt

/**
 * Decorates a comment with the airdrop plane icon when it carries a parseable "空降" jump.
 * The jump itself is still handled by [AirdropTapRouter]; this only adds the visual.
 *
 * [fontPx] is read on every call, so the icon tracks font-size changes.
 */
internal class AirdropDecorator(
    private val fontPx: () -> Float,
) : DanmakuDecorator {
    override fun decorationFor(danmaku: DanmakuInfo): DanmakuDecoration? {
        // Only decorate comments carrying a `空降` plus a recognizable time.
        if (DanmakuAirdropParser.parseAll(danmaku.content.text).isEmpty()) return null
        // At 20px the icon is 18px and the gap 4px, so 22px is reserved before the text. Both
        // floor at 1px for tiny fonts.
        val font = fontPx()
        // A non-positive font size yields no decoration instead of a zero or negative icon.
        if (font <= 0f) return null
        // Icon side is 90% of the font size, the gap to the text 20%.
        return AirdropDecoration(
            iconSizePx = (font * 0.9f).roundToInt().coerceAtLeast(1),
            gapPx = (font * 0.2f).roundToInt().coerceAtLeast(1),
        )
    }
}
