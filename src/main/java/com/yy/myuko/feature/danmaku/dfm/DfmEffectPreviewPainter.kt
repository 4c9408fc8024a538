/*
 * Paints one centered sample of a danmaku effect onto a caller's canvas. Each draw call first
 * checks whether the cached danmaku and tag still match the effect, text, size and color, and
 * calls rebuild when they don't. It then sets the shared timer and runs the drawer chain's
 * beforeDraw. Next it paints the glow, the gem strokes and the fill text itself, with paint and
 * glowPaint. Finally it runs afterDraw and undoes any canvas saves left open. The fake displayer
 * sends its own draw through the same drawer, so both paths share one chain.
 */
package com.yy.myuko.feature.danmaku.dfm

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import com.yy.myuko.feature.danmaku.api.DanmakuContent
import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.feature.danmaku.effect.DanmakuEffectMath
import com.yy.myuko.feature.danmaku.effect.DanmakuGemStyle
import com.yy.myuko.feature.danmaku.ui.DanmakuPresentation
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.DanmakuTimer
import master.flame.danmaku.danmaku.model.android.AndroidDisplayer
import master.flame.danmaku.danmaku.model.android.DanmakuContext

/**
 * 效果预览自绘器：用 [DfmEffectDrawer] 链画一条居中样例。
 *
 * 做法：[DanmakuContext.mDanmakuFactory] 建一条弹幕，按目标效果打 [DfmDanmakuTag]，经 [AndroidDisplayer.EffectDrawer]
 * 链的 beforeDraw/afterDraw 绘制；[source] 为最小假 displayer。为避免每帧重建弹幕，仅在 效果/文字/字号/颜色 **变化时** 重建。
 *
 * @param density 显示密度；@param outerEffectWrapper 外层包装 drawer；null = 直接用 [DfmEffectDrawer]。
 */
internal class DfmEffectPreviewPainter(
    private val density: Float,
    outerEffectWrapper: ((AndroidDisplayer.EffectDrawer) -> AndroidDisplayer.EffectDrawer)?,
) {
    /** 最小假 displayer：仅提供 density/scale 给 drawer/metrics，弹幕位置由 draw 里的 leftPos/topPos 决定。 */
    private val source = object : AndroidDisplayer {
        // Zero sizes and unit density mean anything reading metrics from this displayer sees no
        // area and unscaled values. The painter's real density goes to DfmEffectDrawer through its
        // constructor instead.
        override val width: Int get() = 0
        override val height: Int get() = 0
        override val density: Float get() = 1f
        override val scaledDensity: Float get() = 1f
        override val margin: Int get() = 0
        override val isHardwareAccelerated: Boolean get() = false
        override val cacheManager: master.flame.danmaku.danmaku.model.CacheManager? get() = null
        override fun draw(danmaku: BaseDanmaku?) {}
        override fun resetSlopPixel(factor: Float) {}
        override fun draw(danmaku: BaseDanmaku?, canvas: Canvas?) { // (left,top) 由 draw() 传入，忽略
            // Runs the same before/after hooks as the preview path, but at offset (0,0) and with
            // no text painted between them.
            canvas?.let { drawer.beforeDraw(danmaku, it, 0f, 0f); drawer.afterDraw(danmaku, it, 0f, 0f) }
        }
        override val popWidth: Int get() = 0
        override val popHeight: Int get() = 0
        override fun stop() {}
    }
    private val drawer: AndroidDisplayer.EffectDrawer =
        run {
            // When a wrapper is given, the drawer it returns replaces the base one. Whether the
            // base is still called depends on the wrapper.
            val base: AndroidDisplayer.EffectDrawer = DfmEffectDrawer(source, density, live = false)
            outerEffectWrapper?.invoke(base) ?: base
        }

    // 复用的弹幕上下文（懒初始化）/时钟/paint。[glowPaint] 为辉光/描边用副 paint（不污染绘制 [paint]）；[glowBlur] 懒建一次复用。
    private val context: DanmakuContext by lazy { DanmakuContext.create() }
    /**
     * Each rebuilt danmaku is given this timer, so updating it in draw moves the clock of the
     * current sample.
     */
    private val timer = DanmakuTimer()
    private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    /**
     * glowPaint is reset from paint with set() before each use, so mask, stroke and alpha settings
     * don't carry over between glow and gem passes.
     */
    private val glowPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)

    // 缓存键（变 → 重建）。curEffect=NONE 起步。
    private var curEffect: DanmakuEffect = DanmakuEffect.NONE
    private var curText: String = ""
    /**
     * -1 never equals a positive text size, so the cache check fails on the first call even apart
     * from the null test.
     */
    private var curPx: Float = -1f; private var curArgb: Int = 0
    private var danmaku: BaseDanmaku? = null
    private var tag: DfmDanmakuTag? = null
    /**
     * bodyW and bodyH measure the text alone, without pads. ascent is stored as a positive
     * distance from the top of the body to the baseline.
     */
    private var bodyW = 0f; private var bodyH = 0f; private var ascent = 0f

    /**
     * 画居中样例到 [canvas]。效果/文字/字号/颜色变则重建弹幕；未变只重绘。
     */
    fun draw(canvas: Canvas, w: Float, h: Float, effect: DanmakuEffect, text: String, argb: Int, px: Float, timeMs: Long) {
        // Returns before touching the cache, so the previous sample stays built.
        if (effect == DanmakuEffect.NONE || text.isEmpty()) return
        // Floats are compared exactly. For example, keeping the text and effect but changing argb
        // still forces a full rebuild.
        if (danmaku == null || effect != curEffect || px != curPx || argb != curArgb || text != curText) rebuild(effect, text, argb, px)
        val dm = danmaku ?: return
        val t = tag ?: return
        val padX = t.effectPadPx; val padY = t.effectPadYPx
        // 居中：按正文宽高居中。
        val leftPos = (w - bodyW) / 2f - padX
        val topPos = (h - bodyH) / 2f - padY
        // 持续态/入场后循环态时钟照常走；其余效果按 2600 ms 周期循环重播
        val freezeAt = if (DanmakuEffectMath.isSustained(effect) || DanmakuEffectMath.loopsAfterEntry(effect)) timeMs else (timeMs % 2600L)
        timer.update(freezeAt)
        // Recorded so that saves left open by beforeDraw or afterDraw are undone at the end.
        val saveCount = canvas.saveCount
        drawer.beforeDraw(dm, canvas, leftPos, topPos)
        // topPos+padY is the top of the body, and adding ascent moves down to the text baseline.
        val baseline = topPos + padY + ascent
        val baseLeft = leftPos + padX
        // 外发光预览：画高 alpha + GaussianBlur 扩散（neon 先叠一层大扩散勾边）；颜色按效果取
        if (DanmakuEffectMath.hasGlowLike(effect)) {
            // Forced opaque so the alpha set below is the only transparency.
            val glowColor = DanmakuEffectMath.glowColor(effect, argb) or 0xFF000000.toInt()
            val isNeon = DanmakuEffectMath.isNeon(effect)
            glowPaint.set(paint); glowPaint.style = Paint.Style.FILL; glowPaint.color = glowColor
            try {
                if (isNeon) {
                    glowPaint.maskFilter = neonBlur // 先画大扩散霓虹勾边
                    // Alpha is set after the color because setting a color also overwrites alpha.
                    glowPaint.alpha = 140
                    canvas.drawText(text, baseLeft, baseline, glowPaint)
                }
                glowPaint.maskFilter = glowBlur
                glowPaint.alpha = if (isNeon) 242 else 216
                canvas.drawText(text, baseLeft, baseline, glowPaint)
            } finally {
                // Clearing in finally keeps the blur from staying on glowPaint if drawing throws.
                glowPaint.maskFilter = null
            }
        }
        // 宝石预览：外层浅金描边 + 内层深棕描边，再叠主填充。
        val gem = DanmakuEffectMath.hasGem(effect)
        if (gem) {
            // set(paint) copies the text size and fake bold from rebuild, so the strokes line up
            // with the fill glyphs.
            glowPaint.set(paint); glowPaint.maskFilter = null
            glowPaint.style = Paint.Style.STROKE; glowPaint.strokeJoin = Paint.Join.ROUND; glowPaint.strokeCap = Paint.Cap.ROUND
            // curPx equals px here, because any mismatch was rebuilt above.
            glowPaint.strokeWidth = DanmakuGemStyle.INSTANCE.outerStrokeWidthPx(density, curPx)
            glowPaint.color = 0xFFFFE9A0.toInt()
            canvas.drawText(text, baseLeft, baseline, glowPaint)
            glowPaint.strokeWidth = DanmakuGemStyle.INSTANCE.innerStrokeWidthPx(density, curPx)
            glowPaint.color = 0xFF5A3A00.toInt()
            canvas.drawText(text, baseLeft, baseline, glowPaint)
        }
        // A nonzero frame fill takes precedence over everything else; zero falls through to the
        // gem or argb color.
        val fill = t.frameFillColor
        paint.style = Paint.Style.FILL
        paint.color = when {
            fill != 0 -> fill or 0xFF000000.toInt()
            // Uses index 3 of the gem fill palette, made opaque.
            gem -> (0xFF000000.toInt() or DanmakuGemStyle.INSTANCE.getFILL_COLORS()[3]) // 宝石无专属色兜底
            else -> argb or 0xFF000000.toInt()
        }
        canvas.drawText(text, baseLeft, baseline, paint)
        // Runs after all text is painted, so its output lies on top.
        drawer.afterDraw(dm, canvas, leftPos, topPos)
        // Does nothing when the hooks left the save stack balanced.
        if (canvas.saveCount > saveCount) canvas.restoreToCount(saveCount)
    }

    // 复用的外发光 blur（Gaussian radius≈4dp）；懒建一次。
    private val glowBlur by lazy { BlurMaskFilter(4f * density, BlurMaskFilter.Blur.NORMAL) }
    // 霓虹额外大扩散（radius≈9dp）。
    private val neonBlur by lazy { BlurMaskFilter(9f * density, BlurMaskFilter.Blur.NORMAL) }
    // 键（变 → 重建）：effect/text/px/argb。
    private fun rebuild(effect: DanmakuEffect, text: String, argb: Int, px: Float) {
        // Keys are stored first so the next draw's comparison matches these arguments.
        curEffect = effect; curText = text; curPx = px; curArgb = argb
        paint.textSize = px
        // Set before measuring, so the metrics come from the same paint state used to draw the
        // text.
        paint.isFakeBoldText = true
        bodyW = paint.measureText(text)
        ascent = -paint.ascent()
        val descent = paint.descent()
        // ascent() is negative. Example: ascent -30 and descent 8 give bodyH 38 and a stored
        // ascent of 30.
        bodyH = descent - paint.ascent()
        val padX = DanmakuEffectMath.cachePadPx(effect, density, px)
        val padY = DanmakuEffectMath.cachePadYPx(effect, density, px)
        // A new danmaku is made on every rebuild; the previous one is simply replaced below.
        val dm = context.mDanmakuFactory.createDanmaku(5, context)
        dm.text = text
        dm.textSize = px
        dm.textColor = 0xFF000000.toInt() or argb
        // The paint box includes both pads. DfmHitSnapshot subtracts 2×pad from paintWidth to
        // recover the body width.
        dm.paintWidth = bodyW + 2f * padX
        dm.paintHeight = bodyH + 2f * padY
        dm.setTimer(timer)
        // Start time 0 pairs with the timer values draw sets, which begin near 0 for looping
        // effects.
        dm.time = 0L
        // tag：按目标效果打
        val pres = DanmakuPresentation(DanmakuInfo("fx-preview", DanmakuContent(0L, 16777215, text, DanmakuLocation.NORMAL), false))
        val t = DfmDanmakuTag(pres, 0, null, effect)
        t.effectPadPx = padX
        // Pads are kept on the tag because draw reads them back from there to place the box.
        t.effectPadYPx = padY
        dm.tag = t
        danmaku = dm
        tag = t
    }

    companion object
}
