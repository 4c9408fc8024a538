package com.yy.myuko.feature.danmaku.dfm

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.feature.danmaku.effect.DanmakuGemStyle
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.android.AndroidDisplayer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the effect a DFM danmaku carries in its [DfmDanmakuTag] around its body: [beforeDraw]
 * moves, scales or clips the canvas for the effect's motion (and lays a trail behind the text),
 * [afterDraw] lays the overlays (rainbow, gem sheen and sparkles) and undoes the motion. The
 * effect time is the danmaku's timer less its start time. [source] is the displayer the danmaku
 * are drawn on; with [live] the drawer counts the effects of each frame for the view's frame end.
 */
class DfmEffectDrawer(
    private val source: AndroidDisplayer,
    private val density: Float,
    private val live: Boolean,
) : AndroidDisplayer.EffectDrawer {
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** The canvas save count [beforeDraw] took; -1 when it saved nothing. */
    private var savedAt = -1

    /** Effects drawn in the frame under way, and in the last frame that ended. */
    private var effectsThisFrame = 0

    @Volatile
    var effectsOnLastFrame: Int = 0
        private set

    override fun beforeDraw(danmaku: BaseDanmaku?, canvas: Canvas, left: Float, top: Float) {
        savedAt = -1
        val dm = danmaku ?: return
        val tag = dm.tag as? DfmDanmakuTag ?: return
        val effect = tag.effect
        if (effect == DanmakuEffect.NONE) return
        if (live) effectsThisFrame++
        val t = elapsedMs(dm)
        val w = dm.paintWidth.coerceAtLeast(0f)
        val h = dm.paintHeight.coerceAtLeast(0f)
        val cx = left + w / 2f
        val cy = top + h / 2f
        if (effect == DanmakuEffect.TRAIL || effect == DanmakuEffect.GLOW_TRAIL) drawTrail(dm, tag, canvas, left, top)
        savedAt = canvas.save()
        when (effect) {
            DanmakuEffect.WAVE, DanmakuEffect.NEON_WAVE, DanmakuEffect.RAINBOW_WAVE ->
                canvas.translate(0f, sin(2.0 * PI * t / WAVE_PERIOD_MS).toFloat() * tag.effectPadYPx * 0.5f)
            DanmakuEffect.BOUNCE -> canvas.translate(0f, -bounceLift(t) * tag.effectPadYPx)
            DanmakuEffect.SHAKE -> canvas.translate(sin(2.0 * PI * t / SHAKE_PERIOD_MS).toFloat() * 1.5f * density, 0f)
            DanmakuEffect.PULSE -> {
                val s = 1f + 0.08f * sin(2.0 * PI * t / PULSE_PERIOD_MS).toFloat()
                canvas.scale(s, s, cx, cy)
            }
            DanmakuEffect.POP -> if (t < POP_MS) {
                val p = t.toFloat() / POP_MS
                val s = 0.6f + 0.4f * p + 0.15f * sin(PI * p).toFloat()
                canvas.scale(s, s, cx, cy)
            }
            DanmakuEffect.BLOOM -> if (t < BLOOM_MS) {
                val s = 0.8f + 0.2f * t / BLOOM_MS
                canvas.scale(s, s, cx, cy)
            }
            DanmakuEffect.FLIP3D -> canvas.scale(flipScaleX(t), 1f, cx, cy)
            DanmakuEffect.TYPEWRITER -> canvas.clipRect(left, top, left + w * typewriterReveal(t, dm.text?.length ?: 0), top + h)
            else -> Unit
        }
    }

    override fun afterDraw(danmaku: BaseDanmaku?, canvas: Canvas, left: Float, top: Float) {
        val dm = danmaku
        val tag = dm?.tag as? DfmDanmakuTag
        if (dm != null && tag != null) {
            val t = elapsedMs(dm)
            when (tag.effect) {
                DanmakuEffect.RAINBOW, DanmakuEffect.RAINBOW_WAVE -> drawRainbow(dm, tag, canvas, left, top, t)
                DanmakuEffect.GEM -> drawGemLights(dm, tag, canvas, left, top, t)
                else -> Unit
            }
        }
        if (savedAt >= 0) canvas.restoreToCount(savedAt)
        savedAt = -1
    }

    /** Drawn items were replaced or an idle frame skipped: the effect count starts over. */
    fun resetEffectSlots() {
        effectsThisFrame = 0
        effectsOnLastFrame = 0
    }

    /** A visible frame ended ([rendererMicros] drawing, at [frameTimeMs]): its effect count becomes the last frame's. */
    fun onFrameEnd(rendererMicros: Long, frameTimeMs: Long) {
        effectsOnLastFrame = effectsThisFrame
        effectsThisFrame = 0
    }

    private fun elapsedMs(dm: BaseDanmaku): Long = ((dm.timer?.currMillisecond ?: 0L) - dm.time).coerceAtLeast(0L)

    /** Sets [overlayPaint] up for [dm]'s text and returns the baseline of the text in the box at [top]. */
    private fun textPaintFor(dm: BaseDanmaku, tag: DfmDanmakuTag, top: Float): Float {
        overlayPaint.reset()
        overlayPaint.isAntiAlias = true
        overlayPaint.isFakeBoldText = true
        overlayPaint.textSize = if (dm.textSize > 0f) dm.textSize else 25f * source.scaledDensity
        return top + tag.effectPadYPx - overlayPaint.ascent()
    }

    /** Three fading copies of the text behind it, on the side it came from. */
    private fun drawTrail(dm: BaseDanmaku, tag: DfmDanmakuTag, canvas: Canvas, left: Float, top: Float) {
        val text = dm.text?.toString().orEmpty()
        if (text.isEmpty()) return
        val baseline = textPaintFor(dm, tag, top)
        val step = overlayPaint.textSize * 0.35f
        for (i in 3 downTo 1) {
            overlayPaint.color = dm.textColor
            overlayPaint.alpha = 90 / i
            canvas.drawText(text, left + tag.effectPadPx + step * i, baseline, overlayPaint)
        }
    }

    /** The text again under a rainbow gradient that slides along it. */
    private fun drawRainbow(dm: BaseDanmaku, tag: DfmDanmakuTag, canvas: Canvas, left: Float, top: Float, t: Long) {
        val text = dm.text?.toString().orEmpty()
        if (text.isEmpty()) return
        val baseline = textPaintFor(dm, tag, top)
        val width = overlayPaint.measureText(text).coerceAtLeast(1f)
        val shift = width * ((t % RAINBOW_PERIOD_MS).toFloat() / RAINBOW_PERIOD_MS)
        val x0 = left + tag.effectPadPx - shift
        overlayPaint.shader = LinearGradient(x0, 0f, x0 + width, 0f, RAINBOW_COLORS, null, Shader.TileMode.REPEAT)
        canvas.drawText(text, left + tag.effectPadPx, baseline, overlayPaint)
        overlayPaint.shader = null
    }

    /** The gem's sheen band sweeping across the box and its twinkling sparkles. */
    private fun drawGemLights(dm: BaseDanmaku, tag: DfmDanmakuTag, canvas: Canvas, left: Float, top: Float, t: Long) {
        val gem = DanmakuGemStyle.INSTANCE
        val w = dm.paintWidth.coerceAtLeast(0f)
        val h = dm.paintHeight.coerceAtLeast(0f)
        if (w <= 0f || h <= 0f) return
        overlayPaint.reset()
        overlayPaint.isAntiAlias = true
        val progress = gem.sheenProgress(t)
        if (progress >= 0f) {
            val half = h * 0.6f
            val center = gem.sheenCenterX(progress, left, w, half)
            val stops = gem.sheenStops()
            overlayPaint.shader = LinearGradient(
                center - half, 0f, center + half, 0f,
                intArrayOf(Color.TRANSPARENT, 0x66FFFFFF, 0x66FFFFFF, Color.TRANSPARENT), stops, Shader.TileMode.CLAMP,
            )
            canvas.drawRect(left, top, left + w, top + h, overlayPaint)
            overlayPaint.shader = null
        }
        val seed = tag.id.hashCode()
        val count = gem.sparkleCount(seed)
        overlayPaint.color = Color.WHITE
        for (i in 0 until count) {
            val twinkle = gem.sparkleTwinkle(t, seed, i)
            if (twinkle <= 0f) continue
            overlayPaint.alpha = (255 * twinkle).toInt()
            canvas.drawCircle(left + w * gem.sparkleX(seed, i, count), top + h * gem.sparkleY(seed, i), 1.5f * density * twinkle, overlayPaint)
        }
    }

    companion object {
        private const val WAVE_PERIOD_MS = 1200.0
        private const val SHAKE_PERIOD_MS = 90.0
        private const val PULSE_PERIOD_MS = 900.0
        private const val POP_MS = 300L
        private const val BLOOM_MS = 500L
        private const val ENTRY_MS = 600L
        private const val LOOP_MS = 3000L
        private const val RAINBOW_PERIOD_MS = 2000L
        private val RAINBOW_COLORS = intArrayOf(
            0xFFFF5252.toInt(), 0xFFFFD740.toInt(), 0xFF69F0AE.toInt(), 0xFF40C4FF.toInt(), 0xFFE040FB.toInt(), 0xFFFF5252.toInt(),
        )

        /** True when [effect] looks different from one moment to the next, so a preview of it animates. */
        fun animates(effect: DanmakuEffect): Boolean =
            effect != DanmakuEffect.NONE && effect != DanmakuEffect.GLOW && effect != DanmakuEffect.NEON

        /** Lift of a bouncing danmaku in its pad heights: a drop on entry, then a hop every loop. */
        internal fun bounceLift(t: Long): Float {
            if (t < ENTRY_MS) {
                val rest = 1f - t.toFloat() / ENTRY_MS
                return rest * rest
            }
            val phase = (t - ENTRY_MS) % LOOP_MS
            return if (phase < 400L) 0.4f * abs(sin(PI * phase / 400.0)).toFloat() else 0f
        }

        /** Horizontal scale of a flipping danmaku: it turns in on entry, then turns once every loop. */
        internal fun flipScaleX(t: Long): Float {
            if (t < ENTRY_MS) return (t.toFloat() / ENTRY_MS).coerceAtLeast(0.05f)
            val phase = (t - ENTRY_MS) % LOOP_MS
            return if (phase < ENTRY_MS) abs(cos(PI * phase / ENTRY_MS)).toFloat().coerceAtLeast(0.05f) else 1f
        }

        /** Share of the box a typewriter danmaku shows: its characters appear one by one, then it types again every loop. */
        internal fun typewriterReveal(t: Long, length: Int): Float {
            val typeMs = (length * 80L).coerceAtLeast(ENTRY_MS)
            val phase = if (t < typeMs) t else (t - typeMs) % LOOP_MS
            return if (phase >= typeMs) 1f else phase.toFloat() / typeMs
        }
    }
}
