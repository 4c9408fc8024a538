/*
 * Draws an animated Canvas preview of a danmaku text effect for the skin store, and maps store
 * SKUs to effects. The composable splits the text into code points and measures them once per
 * text, style, density or font-resolver change. A LaunchedEffect writes elapsed milliseconds into
 * one shared long state roughly every 29ms, but only while playing and the lifecycle is RESUMED;
 * otherwise the state holds -1 and drawing falls back to staticFrameMs. Each draw passes that time
 * into drawPrototypeEffect. That function derives a whole-box transform, the glow layers, and
 * per-glyph offset, colour and alpha from looping keyframe progress computed by cssProgress.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.isSpecified
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.feature.danmaku.effect.DanmakuEffectMath
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

/**
 * 内置弹幕效果 live 预览是否播放；为 false 时预览停在 [staticFrameMs] 的静态帧。默认 true。
 */
val LocalDanmakuEffectPreviewPlaying: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * 内置弹幕效果的 live 动效预览（纯 Canvas）。
 *
 * [text] 按码点拆分后逐段测量、逐字绘制。`scrolling = true` 时文字沿水平方向连续滚动，否则居中。
 * [playing] 为 false 或宿主不在前台时，画面停在 [staticFrameMs] 给出的静态帧。
 * [brush] 为预览底色（null 时不画底），[shape] 为预览区域的裁剪形状。
 */
@Composable
fun DanmakuEffectLivePreview(
    effect: DanmakuEffect,
    modifier: Modifier = Modifier,
    playing: Boolean = LocalDanmakuEffectPreviewPlaying.current,
    scrolling: Boolean = false,
    text: String = "大家好！",
    style: TextStyle = MyukoTheme.typography.bodySmall,
    brush: Brush? = DanmakuEffectPreviewBackdrop,
    shape: Shape = MyukoTheme.shapes.medium
) {
    // Passes a null onDraw, so the public entry point never runs a draw callback.
    DanmakuEffectLivePreviewImpl(effect, modifier, playing, scrolling, text, style, brush, shape, null)
}

/** [DanmakuEffectLivePreview] 的实现；[onDraw] 在每次绘制开始时调用。 */
@Composable
fun DanmakuEffectLivePreviewImpl(
    effect: DanmakuEffect,
    modifier: Modifier = Modifier,
    playing: Boolean = LocalDanmakuEffectPreviewPlaying.current,
    scrolling: Boolean = false,
    text: String = "大家好！",
    style: TextStyle = MyukoTheme.typography.bodySmall,
    brush: Brush? = DanmakuEffectPreviewBackdrop,
    shape: Shape = MyukoTheme.shapes.medium,
    onDraw: (() -> Unit)?
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val fontResolver = LocalFontFamilyResolver.current
    // 按码点拆分后逐段测量，画成白字；只随文本 / 样式 / density / 字体解析器变化重测，不进每帧 draw block。
    val layouts = remember(text, style, density, fontResolver) {
        val whiteStyle = style.copy(color = Color.White)
        codePointStrings(text).map { measurer.measure(it, whiteStyle) }
    }
    // -1 is the "not animating" sentinel; the Canvas checks for exactly this value to choose the
    // static frame instead of elapsed time.
    val timeState = remember { mutableLongStateOf(-1L) }
    // 前台 + playing 才推帧。
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Requires RESUMED, so a host that is started but paused shows the static frame.
    val animate = playing && lifecycleState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
    // Keyed on animate, so each toggle cancels the running loop and starts a new one. Turning it
    // off resets the time to -1; turning it on restarts the animation from 0 instead of resuming.
    LaunchedEffect(animate) {
        if (!animate) {
            timeState.longValue = -1L
            return@LaunchedEffect
        }
        // The timestamp of the first frame becomes the time origin, so published elapsed values
        // start at 0, e.g. a later frame at 10058ms with initial 10000ms gives 58.
        val initial = withFrameMillis { it }
        timeState.longValue = 0L
        // 每约 29ms 推进一次时间。
        delay(29)
        while (true) {
            // The state is only read inside the Canvas draw block, so each write triggers a redraw
            // rather than a recomposition.
            withInfiniteFrameMillis { timeState.longValue = it - initial }
            delay(29)
        }
    }
    // The clip is applied before the background, so the backdrop brush is painted inside the
    // clipped shape.
    Canvas(
        modifier
            .clip(shape)
            .then(if (brush != null) Modifier.background(brush) else Modifier)
    ) {
        // 可选的绘制回调，每次绘制时调用。
        onDraw?.invoke()
        // Time comes from the state each draw; with the sentinel, a stopped preview always shows
        // the same frame for the same effect.
        val ms = if (timeState.longValue == -1L) staticFrameMs(effect) else timeState.longValue
        // 未指定字号时按 14sp 换算。
        val fontPx = if (style.fontSize.isSpecified) style.fontSize.toPx() else this.density * (fontScale * 14f)
        drawPrototypeEffect(this, effect, layouts, fontPx, ms, scrolling)
    }
}

/** 按码点切分：代理对（如 emoji）各成一段。 */
private fun codePointStrings(s: String): List<String> = buildList(s.length) {
    var i = 0
    while (i < s.length) {
        // A high surrogate followed by a low surrogate is kept as one 2-char segment; an unpaired
        // surrogate becomes its own 1-char segment. For example, "a😀" splits into ["a", "😀"],
        // while multi-code-point sequences such as ZWJ emoji are split apart.
        val cp = if (s[i].isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2 else 1
        add(s.substring(i, i + cp))
        i += cp
    }
}

/**
 * The first value of each pair becomes the stop and the second the value; stops are stored in
 * argument order.
 */
private fun kf(easing: Easing, vararg points: Pair<Float, Float>) = Keyframes(
    FloatArray(points.size) { points[it].first },
    FloatArray(points.size) { points[it].second },
    easing
)

// —— 关键帧曲线 ——
private val EASE_IN_OUT = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
private val EASE_OUT = CubicBezierEasing(0f, 0f, 0.58f, 1f)
/**
 * Maps every fraction below 1 to 0 and only 1 to 1, so a segment eased with it keeps its start
 * value until its end stop.
 */
private val STEP_END = Easing { f -> if (f >= 1f) 1f else 0f } // steps(1, end)

/** Y 弹跳：0%/30/54/100 = 0，15% = -0.7em，42% = -0.32em。 */
private val BOUNCE_Y = kf(EASE_IN_OUT, 0f to 0f, 0.15f to -0.7f, 0.30f to 0f, 0.42f to -0.32f, 0.54f to 0f, 1f to 0f)
/**
 * Stops shared by the three shake curves. All three curves are 0 from 40% onward, so on the 1300ms
 * cycle the shake lasts 520ms and then rests. X and Y are in dp (scaled by density), and R is in
 * degrees.
 */
private val SHAKE_STOPS = floatArrayOf(0f, 0.05f, 0.10f, 0.15f, 0.20f, 0.25f, 0.30f, 0.40f, 1f)
private val SHAKE_X = Keyframes(SHAKE_STOPS, floatArrayOf(0f, -2f, 2f, -2f, 2f, -1f, 1f, 0f, 0f), LinearEasing)
private val SHAKE_Y = Keyframes(SHAKE_STOPS, floatArrayOf(0f, 1f, -1f, 0f, 1f, -1f, 0f, 0f, 0f), LinearEasing)
private val SHAKE_R = Keyframes(SHAKE_STOPS, floatArrayOf(0f, -3f, 3f, -2f, 2f, -1f, 1f, 0f, 0f), LinearEasing)
private val WAVE_Y = kf(EASE_IN_OUT, 0f to 0f, 0.5f to -0.45f, 1f to 0f)
private val PULSE_S = kf(EASE_IN_OUT, 0f to 0f, 0.5f to 1f, 1f to 0f)
/**
 * Angles in degrees, consumed through cos: at 0% the 90° value gives near-zero width. The curve
 * overshoots to -18° and 8°, then rests at 0° from 44%.
 */
private val FLIP_DEG = kf(EASE_OUT, 0f to 90f, 0.22f to -18f, 0.34f to 8f, 0.44f to 0f, 1f to 0f)
private val FLIP_ALPHA = kf(EASE_OUT, 0f to 0f, 0.22f to 1f, 1f to 1f)
private val TYPE_ALPHA = kf(STEP_END, 0f to 0f, 0.06f to 1f, 0.78f to 1f, 0.86f to 0f, 1f to 0f)
private val GLOW_K = kf(EASE_IN_OUT, 0f to 0f, 0.5f to 1f, 1f to 0f)
/** 霓虹打闪：0.18–0.25 与 0.53–0.57 之间快速熄灭再点亮。 */
private val NEON_ON = kf(
    LinearEasing,
    0f to 1f, 0.18f to 1f, 0.2f to 0f, 0.22f to 1f, 0.24f to 0f,
    0.25f to 1f, 0.53f to 1f, 0.55f to 0f, 0.57f to 1f, 1f to 1f
)
/**
 * Scale overshoots to 1.3 at 14% and settles at 1 by 32%; on the 2400ms cycle those points fall at
 * 336ms and 768ms.
 */
private val POP_S = kf(EASE_OUT, 0f to 0f, 0.14f to 1.3f, 0.24f to 0.92f, 0.32f to 1f, 1f to 1f)
private val POP_ALPHA = kf(EASE_OUT, 0f to 0f, 0.14f to 1f, 1f to 1f)
private val BLOOM_ALPHA = kf(EASE_OUT, 0f to 0f, 0.15f to 1f, 1f to 0f)
private val BLOOM_P = kf(EASE_OUT, 0f to 0f, 1f to 1f)
private val TRAIL_ALPHA = kf(LinearEasing, 0f to 0f, 0.3f to 0.7f, 1f to 0f)

/**
 * The first and last colours are the same, so when the progress wraps from 1 back to 0 the colour
 * continues without a jump.
 */
private val RAINBOW_STOPS = floatArrayOf(0f, 0.16f, 0.33f, 0.5f, 0.66f, 0.83f, 1f)
private val RAINBOW_COLORS = listOf(
    Color(0xFFFF5A5A), Color(0xFFFFA53A), Color(0xFFFFE14A),
    Color(0xFF5BE37D), Color(0xFF4CC3FF), Color(0xFFA77BFF), Color(0xFFFF5A5A)
)
private val BLOOM_COLORS = listOf(Color(0xFFFF8FB1), Color(0xFFFFD36E), Color(0xFF9BE3FF), Color(0xFFC6A8FF))
// 玩家渲染层的光晕 / 霓虹色：取自 `DanmakuEffectMath.glowColor`，补满不透明。
private val PLAYER_GLOW_COLOR = Color(DanmakuEffectMath.glowColor(DanmakuEffect.GLOW, 0xFFFFFF).toLong() or 0xFF000000L)
private val PLAYER_NEON_COLOR = Color(DanmakuEffectMath.glowColor(DanmakuEffect.NEON, 0xFFFFFF).toLong() or 0xFF000000L)

// ── 宝石效果（GEM）：描边金色 / 深金色，以及填充高光终点 ──
private val STORE_GEM_GOLD = Color(0xFFFFCB00)
private val STORE_GEM_GOLD_DEEP = Color(0xFFFF9E0C)
private val STORE_GEM_BODY_PEAK = Color(0xFFFFF8D6)
// 宝石脉冲：40% 处达峰。
private val GEM_K = kf(EASE_IN_OUT, 0f to 0f, 0.40f to 1f, 1f to 0f)

// 预览底：冷调深色线性渐变。
private val DanmakuEffectPreviewBackdrop = Brush.linearGradient(
    listOf(Color(0xFF3B4366), Color(0xFF1F2238))
)

/** 按周期 [durationMs] 与延迟 [delayMs] 求 [0,1) 进度；未到延迟时返回 null。 */
fun cssProgress(elapsedMs: Long, durationMs: Long, delayMs: Long = 0): Float? {
    // For example, elapsed 2500, duration 2400 and delay 0 give 100/2400 ≈ 0.042. A negative delay
    // only moves the phase forward, so with elapsedMs ≥ 0 the result is non-null. durationMs must
    // be non-zero, because the Long remainder would throw.
    val shifted = elapsedMs - delayMs
    if (shifted < 0) return null
    return (shifted % durationMs).toFloat() / durationMs
}

private fun colorAt(p: Float, stops: FloatArray, values: List<Color>, easing: Easing): Color {
    var i = 0
    // Advances to the segment whose end stop is not below p, capped at the last segment. For p =
    // 0.4 on RAINBOW_STOPS, i stops at 2, local = (0.4 − 0.33)/0.17 ≈ 0.41, and the result blends
    // values[2] toward values[3].
    while (i < stops.size - 2 && p > stops[i + 1]) i++
    val t0 = stops[i]
    val local = easing.transform(((p - t0) / (stops[i + 1] - t0)).coerceIn(0f, 1f))
    return lerp(values[i], values[i + 1], local)
}

/** CSS `text-shadow` blur(px) → [Shadow] 的 blurRadius(px)，下限 0.5。 */
private fun cssBlurToRadius(cssBlur: Float): Float = ((cssBlur / 2f - 0.5f) / 0.57735f).coerceAtLeast(0.5f)

/** 效果的中文名；NONE 返回 null。 */
fun danmakuEffectDisplayName(effect: DanmakuEffect): String? = when (effect) {
    // The when has no else branch, so every DanmakuEffect value must appear here; a new effect
    // needs a name added.
    DanmakuEffect.NONE -> null
    DanmakuEffect.POP -> "闪现弹出"
    DanmakuEffect.SHAKE -> "抖动"
    DanmakuEffect.WAVE -> "波浪"
    DanmakuEffect.BOUNCE -> "弹跳"
    DanmakuEffect.PULSE -> "呼吸"
    DanmakuEffect.FLIP3D -> "3D 翻入"
    DanmakuEffect.TYPEWRITER -> "打字机"
    DanmakuEffect.GLOW -> "光晕"
    DanmakuEffect.NEON -> "霓虹"
    DanmakuEffect.GEM -> "宝石"
    DanmakuEffect.RAINBOW -> "彩虹"
    DanmakuEffect.TRAIL -> "拖尾"
    DanmakuEffect.BLOOM -> "绽放"
    DanmakuEffect.NEON_WAVE -> "霓虹波浪"
    DanmakuEffect.GLOW_TRAIL -> "光晕拖尾"
    DanmakuEffect.RAINBOW_WAVE -> "彩虹波浪"
}

/** 宝石描边：只画圆角描边，填充由随后的 [drawGlyph] 画。 */
private fun drawGemStroke(
    scope: DrawScope,
    layout: TextLayoutResult,
    topLeft: Offset,
    fontPx: Float,
    globalAlpha: Float,
    colorHex: Color
) {
    // A Stroke draw style outlines the glyph with round caps and joins; the inside is left for
    // drawGlyph to fill.
    val strokePx = DanmakuEffectMath.gemStrokeWidthPx(scope.density, fontPx)
    scope.drawText(
        textLayoutResult = layout,
        color = colorHex,
        topLeft = topLeft,
        alpha = globalAlpha,
        drawStyle = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/** 逐字出字：先画各层光晕，再画实色本体。 */
private fun drawGlyph(
    scope: DrawScope,
    layout: TextLayoutResult,
    topLeft: Offset,
    solid: Color,
    globalAlpha: Float,
    glows: List<Glow>
) {
    for (g in glows) {
        // Skips layers that would be invisible, meaning zero alpha or zero blur.
        if (g.color.alpha <= 0f || g.blurDp <= 0f) continue
        // blurDp is converted to px first; css layers then go through cssBlurToRadius. For
        // example, blurDp 4 at density 2 gives 8px directly, or ≈ 6.06 as a css layer.
        val blur = if (g.css) cssBlurToRadius(g.blurDp * scope.density) else g.blurDp * scope.density
        scope.drawText(
            textLayoutResult = layout,
            color = g.color,
            topLeft = topLeft,
            alpha = globalAlpha,
            shadow = Shadow(color = g.color, offset = androidx.compose.ui.geometry.Offset.Zero, blurRadius = blur)
        )
    }
    // The solid body is drawn last, so it sits above every glow copy.
    scope.drawText(textLayoutResult = layout, color = solid, topLeft = topLeft, alpha = globalAlpha)
}

/** 一片花瓣：平移到 [center]，旋转 [angle]°、沿 x 轴外推 [radius]、缩放 [scale]、再自转 [rotation]°，
 * 画一枚边长 [petalSize]、左上与右下为圆角的小方瓣。 */
private fun drawPetal(
    scope: DrawScope,
    center: Offset,
    angle: Float,
    radius: Float,
    scale: Float,
    rotation: Float,
    petalSize: Float,
    color: Color
) {
    val canvas = scope.drawContext
    val savedSize = canvas.size
    // Canvas state is saved before the five transforms and restored in finally, so one petal's
    // transforms never reach the next draw, even if drawing throws.
    canvas.canvas.save()
    try {
        // Order matters: translate to the centre, turn by angle, then push out along the turned x
        // axis so the petal lands radius away on that ray. Scale and rotation then act about the
        // petal's own centre.
        canvas.transform.translate(center.x, center.y)
        canvas.transform.rotate(angle, Offset.Zero)
        canvas.transform.translate(radius, 0f)
        canvas.transform.scale(scale, scale, Offset.Zero)
        canvas.transform.rotate(rotation, Offset.Zero)
        val half = petalSize / 2f
        val path = Path().apply {
            // Opposite corners get a radius of half the side, and the other two stay square,
            // giving a leaf shape.
            addRoundRect(
                RoundRect(
                    left = -half,
                    top = -half,
                    right = half,
                    bottom = half,
                    topLeftCornerRadius = CornerRadius(half, half),
                    topRightCornerRadius = CornerRadius.Zero,
                    bottomRightCornerRadius = CornerRadius(half, half),
                    bottomLeftCornerRadius = CornerRadius.Zero
                )
            )
        }
        scope.drawPath(path, color = color)
    } finally {
        canvas.canvas.restore()
        canvas.size = savedSize
    }
}

private fun drawPrototypeEffect(
    scope: DrawScope,
    effect: DanmakuEffect,
    layouts: List<TextLayoutResult>,
    fontPx: Float,
    ms: Long,
    scrolling: Boolean
) {
    // Empty text or a zero-width canvas draws nothing.
    if (layouts.isEmpty() || scope.size.width <= 0f) return
    // Combined effects set several flags; for example, NEON_WAVE sets both wave and neon, and
    // GLOW_TRAIL sets glow and trail.
    val wave = has(effect, DanmakuEffect.WAVE, DanmakuEffect.NEON_WAVE, DanmakuEffect.RAINBOW_WAVE)
    val neon = has(effect, DanmakuEffect.NEON, DanmakuEffect.NEON_WAVE)
    val glow = has(effect, DanmakuEffect.GLOW, DanmakuEffect.GLOW_TRAIL)
    val rainbow = has(effect, DanmakuEffect.RAINBOW, DanmakuEffect.RAINBOW_WAVE)
    val trail = has(effect, DanmakuEffect.TRAIL, DanmakuEffect.GLOW_TRAIL)
    val gem = effect == DanmakuEffect.GEM
    val typewriter = effect == DanmakuEffect.TYPEWRITER
    val bloom = effect == DanmakuEffect.BLOOM
    val density = scope.density
    val caretWidth = density * 2f
    val padX = fontPx * 0.2f
    val padY = fontPx * 0.1f
    // The box width is the sum of glyph widths, and its height is the tallest glyph.
    val textWidth = layouts.sumOf { it.size.width.toDouble() }.toFloat()
    val textHeight = layouts.maxOf { it.size.height }
    // TYPEWRITER reserves an extra 4dp for the caret.
    val boxWidth = padX * 2 + textWidth + (if (typewriter) 4f * density else 0f)
    val boxHeight = 2 * padY + textHeight
    // 滚动时从右向左匀速移动并循环；否则水平居中。
    val boxLeft = if (scrolling) {
        val span = scope.size.width + boxWidth + 40f * density
        // Evaluated as (ms × speed) % span, a speed of 70dp per second. With width 300, box 100
        // and density 1, span is 440; at 2000ms the box has moved 140, so boxLeft = 160. It leaves
        // the left edge 40dp past fully hidden and then restarts at the right edge.
        scope.size.width - ms * (70f * density / 1000f) % span
    } else {
        (scope.size.width - boxWidth) / 2f
    }
    val boxTop = (scope.size.height - boxHeight) / 2f
    val centerX = boxLeft + boxWidth / 2f
    val centerY = boxTop + boxHeight / 2f

    // Identity defaults; only the effects handled in the when below change them.
    var dx = 0f
    var dy = 0f
    var rotation = 0f
    var scaleX = 1f
    var scaleY = 1f
    var alpha = 1f
    var pulseK = 0f
    when (effect) {
        DanmakuEffect.POP -> {
            // The !! holds because the delay is 0 and ms is never negative.
            val p = cssProgress(ms, 2400L)!!
            scaleX = POP_S.at(p)
            scaleY = scaleX
            alpha = POP_ALPHA.at(p)
        }
        DanmakuEffect.SHAKE -> {
            val p = cssProgress(ms, 1300L)!!
            dx = SHAKE_X.at(p) * density
            dy = SHAKE_Y.at(p) * density
            rotation = SHAKE_R.at(p)
        }
        DanmakuEffect.BOUNCE -> {
            // Negative values move up: the peak is 0.7em above the baseline at 15% (240ms).
            dy = BOUNCE_Y.at(cssProgress(ms, 1600L)!!) * fontPx
        }
        DanmakuEffect.PULSE -> {
            pulseK = PULSE_S.at(cssProgress(ms, 1800L)!!)
            // Scale runs from 1 to 1.13 at mid-cycle (900ms) and back.
            scaleX = 0.13f * pulseK + 1f
            scaleY = scaleX
        }
        DanmakuEffect.FLIP3D -> {
            val p = cssProgress(ms, 2600L)!!
            // 绕 Y 轴翻转以水平缩放近似。
            scaleX = abs(cos(FLIP_DEG.at(p) * PI.toFloat() / 180f)).coerceAtLeast(0.02f)
            alpha = FLIP_ALPHA.at(p)
        }
        else -> Unit
    }
    // A hidden or collapsed box skips everything below, including petals, trail and caret.
    if (alpha <= 0f || scaleX <= 0f || scaleY <= 0f) return

    var solid = Color.White
    // Any effect without its own branch keeps this single dark 2dp shadow layer.
    var glows = listOf(Glow(Color(0xCC000000), 2f))
    if (glow) {
        // Intensity oscillates between 0.45 and 1.0 over 1600ms.
        glows = playerGlowLayers(effect, GLOW_K.at(cssProgress(ms, 1600L)!!) * 0.55f + 0.45f)
    } else if (neon) {
        val on = NEON_ON.at(cssProgress(ms, 2400L)!!)
        // When on is 1, alpha stays full; when on is 0, alpha drops to 0.55 and the neon layers
        // vanish.
        alpha *= 0.45f * on + 0.55f
        glows = playerGlowLayers(effect, on)
    } else if (gem) {
        // GEM has no shared glow; each glyph gets its own glow below when its pulse is positive.
        glows = emptyList()
    } else if (bloom) {
        solid = Color(0xFFFFE3EC)
        glows = listOf(Glow(Color(0xFFFF5C8D), 4f))
    }
    val layerGlows = if (pulseK > 0f) {
        // An extra pink layer that grows with pulseK, up to alpha 0.9 and blur 6dp.
        glows + Glow(Color(255, 140, 190).copy(alpha = pulseK * 0.9f), pulseK * 6f)
    } else {
        glows
    }

    // The transform wraps everything drawn in the block, so petals, trail, glyphs and caret all
    // move, rotate and scale together about the box centre.
    scope.withTransform({
        translate(dx, dy)
        rotate(rotation, Offset(centerX, centerY))
        scale(scaleX, scaleY, Offset(centerX, centerY))
    }) {
        if (bloom) {
            for (i in 0 until 10) {
                // Ten petals spaced 36° apart fill the circle. Delays of 0, 250 and 500ms cycle by
                // index, and a petal is skipped until its delay has passed.
                val p = cssProgress(ms, 1800L, i % 3 * 250L) ?: continue
                val petalAlpha = BLOOM_ALPHA.at(p)
                if (petalAlpha <= 0f) continue
                val k = BLOOM_P.at(p)
                // At full progress a petal sits 3.2em out, is scaled to 1.1 and has spun 180°;
                // colours cycle through the 4 bloom colours.
                drawPetal(
                    scope,
                    Offset(centerX, centerY),
                    i * 36f,
                    3.2f * k * fontPx,
                    0.8f * k + 0.3f,
                    k * 180f,
                    fontPx * 0.42f,
                    BLOOM_COLORS[i % 4].copy(alpha = petalAlpha * alpha)
                )
            }
        }
        if (trail) {
            val p = cssProgress(ms, 1100L)!!
            val trailAlpha = TRAIL_ALPHA.at(p) * alpha
            // Over 1100ms the streak's left edge moves from 2.2em to 0.2em left of the box, so its
            // 2em-wide body slides in behind the text.
            val trailX = boxLeft - 1.6f * fontPx + (p * 2f - 0.6f) * fontPx
            val trailWidth = fontPx * 2f
            val trailHeight = 0.18f * fontPx
            if (trailAlpha > 0f) {
                // The gradient goes from transparent on the left to opaque on the right, so the
                // streak fades toward its tail.
                val trailBrush = Brush.horizontalGradient(
                    listOf(Color.Transparent, Color(0xFF99EEFF)),
                    startX = trailX,
                    endX = trailX + trailWidth
                )
                val corner = trailHeight / 2f
                scope.drawRoundRect(
                    brush = trailBrush,
                    topLeft = Offset(trailX, centerY - corner),
                    size = Size(trailWidth, trailHeight),
                    cornerRadius = CornerRadius(corner, corner),
                    alpha = trailAlpha
                )
            }
        }
        // The pen starts after the left padding and advances by each glyph's width at the end of
        // the loop.
        var x = boxLeft + padX
        layouts.forEachIndexed { index, layout ->
            val waveDy = if (wave) {
                // Each glyph starts 110ms after the previous one; before its delay it stays on the
                // baseline.
                cssProgress(ms, 1100L, index * 110L)?.let { WAVE_Y.at(it) * fontPx } ?: 0f
            } else {
                0f
            }
            var fill = if (rainbow) {
                // A negative delay of index × 180ms puts each later glyph 180ms further along the
                // colour cycle, which also keeps the !! valid.
                colorAt(cssProgress(ms, 1800L, -index * 180L)!!, RAINBOW_STOPS, RAINBOW_COLORS, LinearEasing)
            } else {
                solid
            }
            val charAlpha = if (typewriter) {
                // A glyph whose delay has not passed is evaluated at progress 0, with a stagger of
                // 160ms per glyph.
                TYPE_ALPHA.at(cssProgress(ms, 3200L, index * 160L) ?: 0f) * alpha
            } else {
                alpha
            }
            var strokeColor = STORE_GEM_GOLD
            var charGlows = layerGlows
            if (gem) {
                // The gem pulse is staggered 140ms per glyph; its gold 8dp glow replaces the
                // shared layers only while gemK is positive.
                val (gemStroke, gemBody, gemK) = storeGemColors(cssProgress(ms, 1600L, index * 140L) ?: 0f)
                strokeColor = gemStroke
                fill = gemBody
                if (gemK > 0f) {
                    charGlows = listOf(Glow(STORE_GEM_GOLD.copy(alpha = gemK), 8f))
                }
            }
            // Hidden glyphs are skipped, but x still advances, so later glyphs keep their places.
            if (charAlpha > 0f) {
                val topLeft = Offset(x, boxTop + padY + waveDy)
                if (gem) {
                    drawGemStroke(scope, layout, topLeft, fontPx, charAlpha, strokeColor)
                }
                drawGlyph(scope, layout, topLeft, fill, charAlpha, charGlows)
            }
            x += layout.size.width
        }
        // 打字机光标：每 700ms 闪烁一次。
        if (typewriter && ms % 700L < 350L) {
            scope.drawRect(
                Color(0xFF88FFFF),
                topLeft = Offset(x + caretWidth, centerY - 0.5f * fontPx + 0.12f * fontPx),
                size = Size(caretWidth, fontPx),
                alpha = alpha
            )
        }
    }
}

private fun effectByBenefitKey(benefitKey: String?, skins: Collection<DanmakuSkin>): DanmakuEffect? {
    // Takes the first skin with an equal benefitKey and a non-blank effect; a null key matches
    // only skins whose key is also null.
    val skin = skins.firstOrNull { it.benefitKey == benefitKey && !it.effect.isNullOrBlank() } ?: return null
    val effect = DanmakuEffect.parseLenient(skin.effect)
    // A parsed NONE is treated the same as no effect, so the caller's fallback applies.
    return if (effect != null && effect != DanmakuEffect.NONE) effect else null
}

private fun has(effect: DanmakuEffect, vararg effects: DanmakuEffect): Boolean = effects.contains(effect)

/** 玩家渲染层的光晕图层：霓虹两层、光晕类一层，其余无；[intensity] 调制透明度。 */
fun playerGlowLayers(effect: DanmakuEffect, intensity: Float): List<Glow> {
    // Neon is checked first, so an effect that is both neon and glow-like gets the two neon layers
    // (9dp and 4dp). These are non-css layers, so their blur is only scaled by density.
    if (DanmakuEffectMath.isNeon(effect)) {
        return listOf(
            Glow(PLAYER_NEON_COLOR.copy(alpha = intensity * 0.55f), 9f, false),
            Glow(PLAYER_NEON_COLOR.copy(alpha = intensity * 0.95f), 4f, false)
        )
    }
    if (DanmakuEffectMath.hasGlowLike(effect)) {
        return listOf(Glow(PLAYER_GLOW_COLOR.copy(alpha = intensity * 0.85f), 4f, false))
    }
    return emptyList()
}

/** 不播放时预览停留的时刻（ms）。 */
fun staticFrameMs(effect: DanmakuEffect): Long = when (effect) {
    // Fixed moments for the still image. For example, POP at 800ms gives p ≈ 0.333, just past the
    // 0.32 settle point, so scale and alpha are both 1. BOUNCE at 130ms gives p ≈ 0.081, partway
    // up to the 15% peak.
    DanmakuEffect.WAVE -> 1500L
    DanmakuEffect.BOUNCE -> 130L
    DanmakuEffect.BLOOM -> 640L
    DanmakuEffect.NEON -> 700L
    DanmakuEffect.GLOW_TRAIL -> 800L
    DanmakuEffect.GLOW -> 240L
    DanmakuEffect.RAINBOW -> 900L
    DanmakuEffect.TRAIL -> 1500L
    DanmakuEffect.GEM -> 1500L
    DanmakuEffect.POP -> 800L
    else -> 400L
}

/** 商品对应的弹幕效果：先取内置映射，再按 benefitKey 在皮肤列表中查找，都没有则为 NONE。 */
fun storeDanmakuEffectOf(sku: BenefitSku, skins: Collection<DanmakuSkin>): DanmakuEffect =
    storeBuiltinEffectOf(sku)
        ?: effectByBenefitKey(sku.benefitKey, skins)
        ?: DanmakuEffect.NONE

/** 宝石效果在进度 [p] 处的（描边色, 填充色, 脉冲强度）。 */
fun storeGemColors(p: Float): Triple<Color, Color, Float> {
    // The ends are returned directly without blending; between them both colours blend by k. For
    // example, k = 0.5 gives the halfway stroke and fill colours.
    val k = GEM_K.at(p)
    if (k <= 0f) return Triple(STORE_GEM_GOLD, Color.White, 0f)
    if (k >= 1f) return Triple(STORE_GEM_GOLD_DEEP, STORE_GEM_BODY_PEAK, 1f)
    return Triple(lerp(STORE_GEM_GOLD, STORE_GEM_GOLD_DEEP, k), lerp(Color.White, STORE_GEM_BODY_PEAK, k), k)
}

/** 等待下一帧；上下文中有 [InfiniteAnimationPolicy] 时交由其处理无限动画。 */
private suspend fun <R> withInfiniteFrameMillis(onFrame: (Long) -> R): R {
    // When the coroutine context carries an InfiniteAnimationPolicy, the frame wait runs through
    // onInfiniteOperation, so the policy controls this never-ending loop; otherwise it is a plain
    // withFrameMillis.
    val policy = coroutineContext[InfiniteAnimationPolicy]
    if (policy == null) {
        return withFrameMillis(onFrame)
    }
    return policy.onInfiniteOperation { withFrameMillis(onFrame) }
}
