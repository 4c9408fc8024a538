package com.yy.myuko.feature.danmaku.emote

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

/** The emotes a danmaku text may carry as `[code]` tokens, and how each is drawn. */
interface DanmakuEmoteSet {
    /** The codes in picker order. */
    val codes: List<String>

    /** The emote id a `[code]` token stands for, or null when the code is not in the set. */
    fun idOf(code: String): String?

    /** Draws emote [id] into the square at [topLeft]; false when the id is not in the set. */
    fun drawEmote(drawScope: DrawScope, id: String, topLeft: Offset, size: Float, alpha: Float = 1f): Boolean
}

/** The built-in stickers, each code its own id. */
object DefaultDanmakuEmoteSet : DanmakuEmoteSet {
    override val codes: List<String> = DanmakuStickerArt.ids

    override fun idOf(code: String): String? = code.takeIf { it in codes }

    override fun drawEmote(drawScope: DrawScope, id: String, topLeft: Offset, size: Float, alpha: Float): Boolean =
        with(DanmakuStickerArt) { drawScope.drawSticker(id, topLeft, size, alpha) }
}
