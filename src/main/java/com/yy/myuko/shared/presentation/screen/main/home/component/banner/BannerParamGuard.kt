/*
 * Guards banner style parameters as they are read. Small helpers turn non-finite values into a
 * default and clamp the rest to a range, and the sanitized() extensions apply these helpers field
 * by field. BannerStyleSpec.sanitized normalizes the key and then delegates to the frame, backdrop
 * and header versions. Each extension returns the receiver itself when nothing changed, so
 * sanitizing an already clean spec yields the same instance.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 超参纠偏：读取时把明显越界的值（NaN / 无穷 / 非正 / 过大）纠偏到安全范围。
 *
 * 合法值一律原样返回；纠偏结果与原对象相等时返回原对象。
 */
internal val BannerIndicatorMaxDotSize = 24.dp
internal val BannerIndicatorMaxSpace = 32.dp
internal val BannerIndicatorDefaultDotSize = 5.dp
internal val BannerIndicatorDefaultSpace = 6.dp
internal val ChannelTabUnderlineDefaultHeight = 6.dp
internal val ChannelTabUnderlineMaxHeight = 12.dp
private val BannerBackdropMaxFadeLength = 400.dp

// 横屏最大高度的上界。
private val BannerLandscapeMaxHeightCap = 2000.dp

/** 非有限值→回退默认，其余钳到 0..max。 */
internal fun sanitizeBannerDp(value: Dp, default: Dp, max: Dp): Dp {
    val v = value.value
    // NaN and infinities fall back to default, but negative values clamp to 0.dp instead: -3.dp
    // gives 0.dp, and 50.dp with max 32.dp gives 32.dp.
    if (!v.isFinite()) return default
    return value.coerceIn(0.dp, max)
}

/** 占比类字段：无效或非正→回退默认，其余钳到 0.1..1。 */
private fun sanitizeFraction(value: Float, default: Float): Float =
    sanitizePositiveFloat(value, default, 0.1f, 1f)

/** 宽高比/最大占比/模糊倍率等正浮点：无效或非正→回退默认，其余钳到 min..max。 */
internal fun sanitizePositiveFloat(value: Float, default: Float, min: Float, max: Float): Float {
    if (!value.isFinite()) return default
    // Zero and negatives use default rather than min: 0f gives default, 0.5f with min 0.75f gives
    // 0.75f, and 9f with max 4f gives 4f.
    if (value <= 0f) return default
    return value.coerceIn(min, max)
}

/** 占比/透明度（0..1 区间的浮点）：无效→回退默认，其余钳到 0..1。 */
internal fun sanitizeUnitFloat(value: Float, default: Float): Float {
    if (!value.isFinite()) return default
    // Unlike sanitizePositiveFloat, negatives clamp to 0f instead of falling back: -0.2f gives 0f,
    // while NaN gives default.
    return value.coerceIn(0f, 1f)
}

/** 帧 spec 超参纠偏：各框架特有的浮点/尺寸字段一律过护栏。 */
internal fun BannerFrameSpec.sanitized(): BannerFrameSpec {
    // The when is used as a value, so it must cover every BannerFrameSpec variant, and each branch
    // rewrites only that variant's fields.
    val sanitized = when (this) {
        is BannerFrameSpec.Slider -> copy(
            aspectRatio = sanitizePositiveFloat(aspectRatio, 2.2222223f, 0.75f, 4f),
            maxHeightFraction = sanitizeFraction(maxHeightFraction, 0.5f),
        )

        is BannerFrameSpec.FullBleed -> copy(
            phoneAspectRatio = sanitizePositiveFloat(phoneAspectRatio, 1.031915f, 0.75f, 4f),
            tabletPortraitAspectRatio = sanitizePositiveFloat(tabletPortraitAspectRatio, 1.5f, 0.75f, 4f),
            landscapeHeightFraction = sanitizeFraction(landscapeHeightFraction, 0.58f),
            // 非有限或非正→回退默认上限，其余只夹住过大的值
            landscapeMaxHeight = if (landscapeMaxHeight.value.isFinite() && landscapeMaxHeight > 0.dp) {
                // Only an upper bound applies here: 3000.dp becomes 2000.dp, while small positive
                // values pass unchanged.
                landscapeMaxHeight.coerceAtMost(BannerLandscapeMaxHeightCap)
            } else {
                ImmersiveLandscapeMaxHeight
            },
        )

        is BannerFrameSpec.Card -> copy(
            maxHeightFraction = sanitizeFraction(maxHeightFraction, 0.55f),
        )
    }
    // Returning the receiver when the copy is equal keeps instance identity, so a second pass over
    // a clean spec is a no-op.
    return if (sanitized == this) this else sanitized
}

/** 熔接 spec 超参纠偏。 */
internal fun BannerBackdropSpec.sanitized(): BannerBackdropSpec {
    // The fraction is clamped to 0..1 with a 0f fallback. fadeLength falls back to
    // BannerBackdropFadeLength and is capped at 400.dp. A blurScale of 0.5f rises to 1f, while 0f
    // or less gives 1.15f.
    val sanitized = copy(
        extent = when (val e = extent) {
            is BannerBackdropExtent.FadeWithinArea ->
                BannerBackdropExtent.FadeWithinArea(sanitizeUnitFloat(e.fraction, 0f))
            else -> e
        },
        fadeLength = sanitizeBannerDp(fadeLength, BannerBackdropFadeLength, BannerBackdropMaxFadeLength),
        blurScale = sanitizePositiveFloat(blurScale, 1.15f, 1f, 4f),
        blurLighten = sanitizeUnitFloat(blurLighten, 0.15f),
    )
    return if (sanitized == this) this else sanitized
}

/** 装饰层超参纠偏：透明度类字段钳到 0..1，无效值回退默认策略的值。 */
internal fun BannerHeaderPolicy.sanitized(): BannerHeaderPolicy {
    // Fallbacks come field by field from BannerHeaderPolicy.Default, so only an invalid field is
    // replaced.
    val d = BannerHeaderPolicy.Default
    val sanitized = copy(
        unselectedTabAlpha = sanitizeUnitFloat(unselectedTabAlpha, d.unselectedTabAlpha),
        searchHintAlpha = sanitizeUnitFloat(searchHintAlpha, d.searchHintAlpha),
        searchHintAlphaOnDark = sanitizeUnitFloat(searchHintAlphaOnDark, d.searchHintAlphaOnDark),
        searchFillAlphaOnDark = sanitizeUnitFloat(searchFillAlphaOnDark, d.searchFillAlphaOnDark),
        underlineAlphaOnDark = sanitizeUnitFloat(underlineAlphaOnDark, d.underlineAlphaOnDark),
    )
    return if (sanitized == this) this else sanitized
}

/** 整个 BannerStyleSpec 超参纠偏（key 规整 + 各段护栏）。 */
internal fun BannerStyleSpec.sanitized(): BannerStyleSpec {
    // The key is trimmed and lowercased just as bannerStyleByKey normalizes its query, so " Hero "
    // is stored as "hero" and still matches; componentType and overlayHeader pass through
    // untouched.
    val sanitized = copy(
        key = key.trim().lowercase(),
        frame = frame.sanitized(),
        backdrop = backdrop.sanitized(),
        header = header.sanitized(),
    )
    return if (sanitized == this) this else sanitized
}

/** 颜色纠偏：Color.Unspecified 一律回退 fallback。 */
internal fun sanitizeBannerColor(color: Color, fallback: Color): Color =
    if (color.isSpecified) color else fallback

/** 可空颜色纠偏：null 或 Color.Unspecified 返回 null，表示“走默认”。 */
internal fun sanitizeBannerColorOrNull(color: Color?): Color? =
    if (color == null || !color.isSpecified) null else color

/** 整型超参纠偏（如 maxLines）：钳到 0..max。 */
internal fun sanitizeBannerInt(value: Int, max: Int): Int =
    value.coerceIn(0, max)
