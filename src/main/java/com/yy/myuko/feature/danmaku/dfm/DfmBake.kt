package com.yy.myuko.feature.danmaku.dfm

import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteParser
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSet
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSpan
import com.yy.myuko.feature.danmaku.ui.DanmakuDecoration
import com.yy.myuko.feature.danmaku.ui.DanmakuPresentation

/**
 * Baked-bitmap geometry for one block: an optional avatar on the left (as tall as the content
 * area, its width scaled by [avatarSize]), followed by the text, optionally wrapped in a bubble.
 */
fun dfmBakeLayout(
    textWidth: Float,
    textHeight: Float,
    paddingLeft: Int,
    paddingRight: Int,
    originX: Float,
    originY: Float,
    bubbleBox: DfmBubbleBox?,
    avatarSize: Float,
    avatarGap: Float,
): DfmBakeLayout {
    val contentWidth = paddingLeft.coerceAtLeast(0) + textWidth + paddingRight.coerceAtLeast(0)
    val bubbleWidth =
        bubbleBox?.let { maxOf(it.insetLeft + contentWidth + it.insetRight, it.minWidth) } ?: 0f
    val bubbleHeight =
        bubbleBox?.let { maxOf(textHeight + it.insetTop + it.insetBottom, it.minHeight) } ?: 0f
    val contentAreaWidth = bubbleBox?.let { bubbleWidth } ?: contentWidth
    val contentAreaHeight = bubbleBox?.let { bubbleHeight } ?: textHeight
    // The avatar is only laid out for a finite, positive scale.
    val hasAvatar = avatarSize.isFinite() && avatarSize > 0f
    val avatarHeight = if (hasAvatar) contentAreaHeight else 0f
    // The width follows the content height, so a 40px-tall area with avatarSize 1.5 gives a 60px
    // avatar.
    val avatarWidth = if (hasAvatar) avatarHeight * avatarSize else 0f
    val resolvedAvatarGap = if (hasAvatar) avatarGap.coerceAtLeast(0f) else 0f
    val avatarRight = originX + avatarWidth + resolvedAvatarGap
    val contentLeft = avatarRight + (bubbleBox?.insetLeft ?: 0f)
    val textTop = bubbleBox?.let {
        originY + it.insetTop +
            ((bubbleHeight - it.insetTop - it.insetBottom - textHeight) / 2f).coerceAtLeast(0f)
    } ?: originY
    // avatarRight already includes originX, so originX is a margin on both sides. For example,
    // originX 4, avatar 20, gap 6 and content 100 give width 134.
    return DfmBakeLayout(
        contentAreaWidth + avatarRight + originX, // bitmap width
        contentAreaHeight + 2f * originY, // bitmap height
        contentLeft,
        textTop,
        contentLeft + paddingLeft.coerceAtLeast(0), // text start x
        textTop,
        textWidth,
        textHeight,
        if (bubbleBox != null) avatarRight else 0f, // bubble left
        if (bubbleBox != null) originY else 0f, // bubble top
        bubbleWidth,
        bubbleHeight,
        if (hasAvatar) originX else 0f, // avatar left
        if (hasAvatar) originY else 0f, // avatar top
        avatarWidth,
        avatarHeight,
    )
}

/**
 * Returns a bake spec when the block needs the baked path (self-sent, decorated, containing
 * emotes, or carrying a style with a gradient, bubble or avatar), otherwise null. A style
 * without any of these is dropped from the spec.
 */
fun dfmBakeSpec(
    presentation: DanmakuPresentation,
    personalHighlight: DanmakuDecoration?,
    emoteSet: DanmakuEmoteSet?,
    style: DanmakuSkinStyle?,
): DfmBakeSpec? {
    // Without an emote set no parsing happens, and the emote list is empty.
    val emotes = emoteSet?.let { DanmakuEmoteParser.parse(presentation.danmaku.text, it) }.orEmpty()
    val hasRenderableStyle = style?.takeIf {
        it.hasGradient || it.bubble != null || it.avatarUrl != null
    }
    if (!presentation.isSelf && personalHighlight == null && emotes.isEmpty() && hasRenderableStyle == null) {
        return null
    }
    return DfmBakeSpec(
        isSelf = presentation.isSelf,
        personalHighlight = personalHighlight,
        emoteSet = emoteSet,
        emotes = emotes,
        style = hasRenderableStyle,
    )
}

/**
 * Splits the text into runs around the emote spans, which are expected sorted and disjoint.
 * The final `Text(end, MAX_VALUE)` covers both "no emotes at all" and trailing text after the
 * last emote.
 */
fun dfmTextRuns(emotes: List<DanmakuEmoteSpan>): List<DfmTextRun> {
    // At most one text run before each emote, plus the trailing run.
    val runs = ArrayList<DfmTextRun>(emotes.size * 2 + 1)
    var cursor = 0
    for (span in emotes) {
        if (span.start > cursor) runs.add(DfmTextRun.Text(cursor, span.start))
        runs.add(DfmTextRun.Emote(span.id))
        cursor = span.end
    }
    // This run is always added, so the list ends with a text run even when it is empty.
    runs.add(DfmTextRun.Text(cursor, Int.MAX_VALUE))
    return runs
}
