package com.yy.myuko.feature.danmaku.dfm

import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSet
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSpan
import com.yy.myuko.feature.danmaku.ui.DanmakuDecoration
import com.yy.myuko.feature.danmaku.ui.DanmakuPresentation
import master.flame.danmaku.danmaku.model.R2LDanmaku

/** Called after each drawn DFM frame with the frame's draw time and the clock time it ended at (ms). */
fun interface DfmFrameHook {
    fun onFrameDrawn(frameTime: Long, drawTime: Long)
}

/** Receives failures of the DFM draw path and its threads, with the site they happened at. */
fun interface DfmFailureSink {
    fun onDfmFailure(site: String, error: Throwable)
}

/**
 * What a DFM danmaku carries in its tag: the presentation it shows, its frame fill colour (0 for
 * none), its bake spec and effect, and the effect padding its cache box holds on each side (px).
 */
class DfmDanmakuTag(
    val presentation: DanmakuPresentation,
    val frameFillColor: Int,
    val bake: DfmBakeSpec?,
    val effect: DanmakuEffect,
) {
    val id: String get() = presentation.danmaku.id

    var effectPadPx: Float = 0f
    var effectPadYPx: Float = 0f
}

/** A right-to-left scrolling danmaku that notes how far its box overhangs and how much it was slowed. */
class DfmScrollDanmaku(duration: Long) : R2LDanmaku(duration) {
    var notedOverhangPx: Float = 0f
    var notedSlowFactor: Float = 1f
}

/** A run of a danmaku's text: plain text from [Text.start] to [Text.end], or one emote. */
sealed interface DfmTextRun {
    data class Text(val start: Int, val end: Int) : DfmTextRun
    data class Emote(val id: String) : DfmTextRun
}

/** What the baked-bitmap path needs for one danmaku. */
data class DfmBakeSpec(
    val isSelf: Boolean,
    val personalHighlight: DanmakuDecoration?,
    val emoteSet: DanmakuEmoteSet?,
    val emotes: List<DanmakuEmoteSpan>,
    val style: DanmakuSkinStyle?,
)
