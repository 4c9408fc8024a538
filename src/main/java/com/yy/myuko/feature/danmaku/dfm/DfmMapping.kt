/*
 * Pure functions that turn danmaku presentations and config into plain DFM data and pixel or
 * millisecond geometry, with no shared state beyond the constant tables. dfmSettings converts the
 * style's sp size into base text pixels. It then chains dfmLinePitchPx, dfmLineMarginPx and
 * dfmTopSafeMarginPx, and the pitch and top margin feed dfmMaxScrollLines. Scroll timing flows
 * from dfmTierScrollDurationMillis through dfmScrollDurationMillis into dfmScrollSpeedFactor.
 * dfmLiveItem uses dfmLateEngineMillis to backdate each item's engine timestamp.
 */
package com.yy.myuko.feature.danmaku.dfm

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.danmaku.config.DanmakuStyle
import com.yy.myuko.feature.danmaku.ui.DanmakuPresentation
import com.yy.myuko.feature.danmaku.ui.DanmakuTrackProperties
import com.yy.myuko.feature.danmaku.ui.dummyDanmaku
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/*
 * 纯映射层：把 [DanmakuPresentation] / [DanmakuConfig] 转成 DFM 原生驱动使用的纯数据
 * [DfmItemSpec] / [DfmSettings]，以及滚动、缓存、行距等几何换算。
 */

/** 字号无效（非 sp、非有限或不为正）时使用的回退字号（sp）。 */
private const val DFM_FONT_SIZE_SP = 18f

/** [DfmSettings] 字号系数的基准：字号系数 = 字号 sp / 18。 */
private const val DFM_FONT_SIZE_FACTOR_UNIT = 18f

/** 滚动速度档（dp/s，升序）与对应的滚动时长（毫秒），按下标一一对应。 */
private val DFM_SPEED_TIERS_DP_PER_SECOND = listOf(30f, 50f, 88f, 130f, 180f)
/**
 * Must keep the same length and order as the speed tiers, because dfmTierScrollDurationMillis
 * reads it with an index found in that list; faster tiers map to shorter durations.
 */
private val DFM_SCROLL_DURATION_TIERS_MILLIS = listOf(10_000L, 8_500L, 7_000L, 5_500L, 4_000L)

/** 可用内存不大于 0 时返回 0.05；否则为缓存上限占可用内存的比例，限制在 [0.001, 0.3]。 */
fun dfmCacheFactor(maxMemoryBytes: Long): Float {
    // Non-positive memory would make the division below meaningless, so a fixed ratio is returned
    // instead.
    if (maxMemoryBytes <= 0L) return 0.05f
    // Example: 512 MiB gives a 32 MiB cap, so 0.0625. 32 MiB gives 16/32 = 0.5, which is clamped
    // to 0.3. 8 GiB gives about 0.0039.
    return (dfmCacheCapBytes(maxMemoryBytes).toDouble() / maxMemoryBytes).toFloat().coerceIn(0.001f, 0.3f)
}

/** 把延迟（毫秒）按播放倍速折算到引擎时钟；倍速非有限时按 1 计，下限 0.1。 */
fun dfmLateEngineMillis(lateMillis: Long, playbackSpeed: Float): Long {
    // A zero or negative delay never stamps an item later than engine now.
    if (lateMillis <= 0L) return 0L
    // Example: 1000 ms late at 2x gives 500 engine ms. At 0.05x the rate is raised to 0.1, giving
    // 10000 instead of 20000.
    return (lateMillis.toDouble() / (if (playbackSpeed.isFinite()) playbackSpeed.coerceAtLeast(0.1f) else 1f))
        .roundToLong()
}

/** 用一条示例弹幕测出当前样式下的弹幕高度（像素）。 */
fun dfmLegacyTextHeightPx(measurer: TextMeasurer, baseStyle: TextStyle, style: DanmakuStyle): Float =
    dummyDanmaku(measurer, baseStyle, style, "哈哈哈哈").danmakuHeight

/** 每行上下留白之和（像素）：默认竖直内边距 × 2 × density。 */
fun dfmLineExtraPx(density: Float): Float =
    if (density > 0f && density.isFinite()) {
        // Padding above and below the text; for example, padding 4 at density 2.5 gives 20 px.
        DanmakuTrackProperties.Default.verticalPadding * 2 * density
    } else {
        // An invalid density yields no extra spacing rather than NaN or negative pixels.
        0f
    }

/** 滚动泳道间距（像素）：有实测行高时为行距减行高，否则为默认留白。 */
fun dfmLineMarginPx(density: Float, lineHeightPx: Float, linePitchPx: Float): Int {
    // Example: pitch 64 and height 50 give a 14 px margin; the clamp keeps a pitch smaller than
    // the height from producing a negative margin.
    if (lineHeightPx > 0f && lineHeightPx.isFinite()) {
        return (linePitchPx - lineHeightPx).roundToInt().coerceAtLeast(0)
    }
    // Without a measured height the margin is just the padding, rounded to whole pixels.
    return dfmLineExtraPx(density).roundToInt()
}

/** 行距（像素，至少 1）：优先用示例弹幕高度，其次实测行高，都无效时取字号 × 1.3。 */
fun dfmLinePitchPx(textSizePx: Float, lineHeightPx: Float, density: Float, legacyTextHeightPx: Float): Float =
    floor(
        if (legacyTextHeightPx > 0f && legacyTextHeightPx.isFinite()) {
            // The sample danmaku height wins even when a measured line height is also available.
            legacyTextHeightPx + dfmLineExtraPx(density)
        } else if (lineHeightPx > 0f && lineHeightPx.isFinite()) {
            lineHeightPx + dfmLineExtraPx(density)
        } else {
            // Example: 45 px text gives 58.5, which floors to 58; coerceAtLeast keeps a zero or
            // negative size from yielding a pitch below 1.
            textSizePx * 1.3f
        }
    ).coerceAtLeast(1f)

/** 把一条直播弹幕转成 [DfmItemSpec]；定位弹幕不走此路径，返回 null。 */
internal fun dfmLiveItem(
    presentation: DanmakuPresentation,
    lateMillis: Long,
    playbackSpeed: Float,
    engineNowMillis: Long,
    baseTextSizePx: Float,
    textScale: Float,
    textShadowColor: Int,
    colorEnabled: Boolean,
): DfmItemSpec? {
    val danmaku = presentation.danmaku
    // Returning null leaves positioned items for the caller to route elsewhere.
    if (danmaku.positioned != null) return null
    // Example for the timestamp: engine now 10000 with 600 ms late at 1.5x gives 10000 − 400 =
    // 9600, so the item starts as if it had appeared earlier.
    return DfmItemSpec(
        dfmTypeOf(danmaku.location),
        danmaku.text,
        dfmTextColor(danmaku.color, colorEnabled),
        textShadowColor,
        baseTextSizePx * sanitizedTextScale(textScale),
        dfmPriority(danmaku.isSelf),
        engineNowMillis - dfmLateEngineMillis(lateMillis, playbackSpeed),
    )
}

/** 滚动行数 = 画布高 ÷ 行距 × displayArea（至少 1）；画布高无效或 displayArea 非有限时返回 null。 */
fun dfmMaxScrollLines(heightPx: Int, displayArea: Float, linePitchPx: Float): Int? {
    if (heightPx > 0 && displayArea.isFinite()) {
        // Example: height 1000, pitch 58 and area 0.5 give 8.6, floored to 8 lines. Pitch is
        // forced to at least 1 to avoid dividing by zero, and area 0 still yields 1 line.
        return floor(heightPx / linePitchPx.coerceAtLeast(1f) * displayArea.coerceIn(0f, 1f))
            .toInt()
            .coerceAtLeast(1)
    }
    // dfmSettings passes this null straight into DfmSettings.
    return null
}

/** 以新的滚动时长重建锚点，保持当前进度；锚点缺失或时刻无效、回退时从头开始。 */
fun dfmReanchorScroll(anchor: DfmScrollAnchor?, elapsedMillis: Float, durationMillis: Long): DfmScrollAnchor {
    if (anchor != null && elapsedMillis.isFinite() && elapsedMillis > 0f) {
        // A time earlier than the anchor restarts the scroll at progress 0.
        if (elapsedMillis < anchor.elapsedMillis) {
            return DfmScrollAnchor(0f, 0f, durationMillis)
        }
        // Progress is read with the old duration and then carried under the new duration, so the
        // position does not jump. Example: anchor (1000, 0.2, 5000) at 2000 gives 0.4, and the new
        // anchor is (2000, 0.4, new duration).
        val progress = anchor.progressAt(elapsedMillis).coerceIn(0f, 1f)
        return DfmScrollAnchor(elapsedMillis, progress, durationMillis)
    }
    return DfmScrollAnchor(0f, 0f, durationMillis)
}

/** 把 [fromMillis, toMillis] 的间隔按播放倍速折算后从引擎时刻中扣除；结果为负时返回 null。 */
fun dfmRepopulateTime(fromMillis: Long, toMillis: Long, engineNowMillis: Long, playbackSpeed: Float): Long? {
    // Example: from 2000 to 5000 at 1.5x is 2000 engine ms, so an engine now of 10000 gives 8000.
    // The result goes negative when the interval exceeds engine now.
    val time = engineNowMillis - ((toMillis - fromMillis).toDouble() /
        (if (playbackSpeed.isFinite()) playbackSpeed.coerceAtLeast(0.1f) else 1f)).roundToLong()
    if (time >= 0L) return time
    return null
}

/** 安全距离（像素）= 安全距离（dp）× density；任一无效时为 0。 */
fun dfmSafeSeparationPx(separationDp: Float, density: Float): Float {
    if (separationDp.isFinite() && separationDp > 0f && density > 0f) {
        return separationDp * density
    }
    return 0f
}

/** 滚动时长（毫秒）：按倍速补偿后的速度档取时长再除以倍速，限制在 [250, 120000]。 */
fun dfmScrollDurationMillis(speed: Float, playbackSpeed: Float): Float {
    val rate = if (playbackSpeed.isFinite() && playbackSpeed > 0f) playbackSpeed else 1f
    // The speed is divided by the rate before the tier lookup, and the tier duration is divided by
    // the rate again. Example: speed 88 at 2x looks up 44, nearest tier 50, 8500 ms, result 4250.
    // At 0.01x the tier gives 4000 and the result of 400000 is clamped to 120000.
    return (dfmTierScrollDurationMillis(speed / rate) / rate).coerceIn(250f, 120_000f)
}

/** 由画布宽、边距与滚动时长算出横向速度（像素 / ms）；输入无效时返回 null。 */
internal fun dfmScrollMotion(widthPx: Int, marginPx: Float, durationMillis: Long): DfmScrollMotion? {
    // Zero width or duration and a negative or NaN margin are rejected before the division.
    if (widthPx <= 0 || durationMillis <= 0L || !marginPx.isFinite() || marginPx < 0f) return null
    // Speed is the distance width plus margin over the duration; for example, 1080 + 120 over 6000
    // ms gives 0.2 px/ms.
    return DfmScrollMotion((widthPx + marginPx) / durationMillis, durationMillis)
}

/** 滚动速度系数 = 滚动时长 / 4s。 */
fun dfmScrollSpeedFactor(speed: Float, playbackSpeed: Float): Float =
    dfmScrollDurationMillis(speed, playbackSpeed) / 4000L

/** 把弹幕配置与画布几何换算成 [DfmSettings]。 */
fun dfmSettings(
    config: DanmakuConfig,
    density: Float,
    fontScale: Float,
    widthPx: Int,
    heightPx: Int,
    measureLineHeightPx: ((Float) -> Float)?,
    legacyTextHeightPx: Float,
): DfmSettings {
    val style = config.style
    // A non-sp, NaN or non-positive font size falls back to 18 sp.
    val fontSizeSp = if (style.fontSize.isSp && style.fontSize.value.isFinite() && style.fontSize.value > 0f) {
        style.fontSize.value
    } else {
        DFM_FONT_SIZE_SP
    }
    // Example: 18 sp at density 3 and fontScale 1.2 gives 64.8 px.
    val baseTextSizePx = fontSizeSp * density * fontScale
    // Without a measurer the height is 0, so pitch and margin use the sample height or the padding
    // instead.
    val lineHeightPx = measureLineHeightPx?.invoke(baseTextSizePx) ?: 0f
    val linePitchPx = dfmLinePitchPx(baseTextSizePx, lineHeightPx, density, legacyTextHeightPx)
    val lineMarginPx = dfmLineMarginPx(density, lineHeightPx, linePitchPx)
    val topSafeMarginPx = dfmTopSafeMarginPx(lineHeightPx, baseTextSizePx, fontScale)
    // Arguments are positional and must match the DfmSettings constructor order. Line count uses
    // the height minus the top margin, kept at least 1 when positive, while a non-positive height
    // passes through and yields null. The font factor is 18 sp → 1.0 and 27 sp → 1.5. Bold applies
    // from W600 upward.
    return DfmSettings(
        style.alpha.coerceIn(0f, 1f),
        fontSizeSp / DFM_FONT_SIZE_FACTOR_UNIT,
        dfmScrollSpeedFactor(config.speed, config.playbackSpeed),
        dfmMaxScrollLines(
            if (heightPx > 0) (heightPx - topSafeMarginPx).coerceAtLeast(1) else heightPx,
            config.displayArea,
            linePitchPx,
        ),
        config.preventOverlap,
        if (config.preventOverlap) 0 else 300,
        config.enableTop,
        config.enableBottom,
        config.enableFloating,
        style.strokeWidth.coerceAtLeast(0f),
        style.strokeColor.toArgb(),
        style.fontWeight >= FontWeight.W600,
        config.showColorfulDanmaku,
        lineMarginPx,
        dfmSafeSeparationPx(config.safeSeparation.value, density),
        topSafeMarginPx,
    )
}

/** 滚动弹幕持续时长（毫秒）：按最接近的速度档映射（见 [DFM_SPEED_TIERS_DP_PER_SECOND]）；非有限或不为正时回 [FALLBACK_SCROLL_DURATION_MILLIS]。 */
internal fun dfmTierScrollDurationMillis(speed: Float): Long {
    // NaN, zero and negative speeds skip the lookup and use the fallback.
    val tier = speed.takeIf { it.isFinite() && it > 0f } ?: return FALLBACK_SCROLL_DURATION_MILLIS
    // The tier list is non-empty, so minByOrNull returns an index. On a tie the first tier wins:
    // speed 40 sits between 30 and 50 and picks 30, giving 10000 ms.
    val nearest = DFM_SPEED_TIERS_DP_PER_SECOND.indices
        .minByOrNull { abs(DFM_SPEED_TIERS_DP_PER_SECOND[it] - tier) }!!
    return DFM_SCROLL_DURATION_TIERS_MILLIS[nearest]
}

/**
 * Equal to the 88 dp/s tier's duration.
 */
internal const val FALLBACK_SCROLL_DURATION_MILLIS = 7_000L

/** 字体放大（fontScale > 1）时顶部留白（像素）= 行高 × 0.3 × min(fontScale − 1, 1)；行高无效时按字号 × 1.3 估算。 */
fun dfmTopSafeMarginPx(lineHeightPx: Float, textSizePx: Float, fontScale: Float): Int {
    if (fontScale.isFinite() && fontScale > 1f) {
        // Example: line height 60 at fontScale 1.5 gives ceil(60 × 0.3 × 0.5) = 9 px. At fontScale
        // 2.5 the factor is capped at 1, giving 18 px.
        val heightPx = if (lineHeightPx > 0f && lineHeightPx.isFinite()) lineHeightPx else 1.3f * textSizePx
        if (heightPx > 0f && heightPx.isFinite()) {
            return ceil(heightPx * 0.3f * (fontScale - 1f).coerceAtMost(1f)).toInt()
        }
    }
    // With fontScale at or below 1, or with no usable height, no top margin is reserved.
    return 0
}

/** 弹幕位置到 DFM 类型码：滚动 1，底部 4，顶部 5。 */
fun dfmTypeOf(location: DanmakuLocation): Int =
    when (location) {
        DanmakuLocation.NORMAL -> 1
        DanmakuLocation.TOP -> 5
        DanmakuLocation.BOTTOM -> 4
    }

private fun sanitizedTextScale(textScale: Float): Float {
    // A non-positive or non-finite scale falls back to 1, so items never get a zero or NaN text
    // size.
    if (textScale.isFinite() && textScale > 0f) return textScale
    return 1f
}

/**
 * Always uses the 18 sp fallback size and ignores the configured style, unlike dfmSettings.
 */
fun dfmBaseTextSizePx(density: Float, fontScale: Float): Float = density * DFM_FONT_SIZE_SP * fontScale

/** 缓存上限：可用内存 ≥ 384 MiB 时 32 MiB，否则 16 MiB。 */
fun dfmCacheCapBytes(maxMemoryBytes: Long): Long =
    if (maxMemoryBytes >= 384L * 1024 * 1024) 32L * 1024 * 1024 else 16L * 1024 * 1024

/** 自己发的弹幕优先级为 1，其余为 0。 */
fun dfmPriority(isSelf: Boolean): Byte = if (isSelf) 1 else 0

/** 开启颜色时取弹幕颜色并强制不透明，否则为白色。 */
fun dfmTextColor(color: Int, colorEnabled: Boolean): Int =
    if (colorEnabled) color and 0xFFFFFF or 0xFF000000.toInt() else -1
