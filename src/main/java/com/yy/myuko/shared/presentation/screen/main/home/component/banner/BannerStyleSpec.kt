package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/**
 * Banner 可变样式 spec：由帧、熔接、装饰层等维度组合。
 */
@Immutable
data class BannerStyleSpec(
    /** 样式 key，bannerStyleByKey 按它查找。 */
    val key: String,
    /** 承载此 spec 的已注册组件类型。 */
    val componentType: String,
    /** 帧：按类型分发渲染的框架参数。 */
    val frame: BannerFrameSpec,
    /** 熔接背景。 */
    val backdrop: BannerBackdropSpec,
    /** 装饰层是否压在图区之上。 */
    val overlayHeader: Boolean,
    /** 装饰层（Tab、搜索栏等）策略。 */
    val header: BannerHeaderPolicy,
)

/** What fills the area behind the banner (and the header above it). */
enum class BannerBackdropFill {
    /** No backdrop; the page background shows. */
    None,

    /** A solid fill in the current banner's dominant colour. */
    Solid,

    /** A blurred, lightened copy of the current banner image. */
    Blur,
}

/**
 * The backdrop fused behind the banner: its [fill], how far down it reaches ([extent]), the fade
 * at its lower edge, and for [BannerBackdropFill.Blur] the scale and lightening of the image.
 */
@Immutable
data class BannerBackdropSpec(
    val fill: BannerBackdropFill,
    val extent: BannerBackdropExtent = BannerBackdropExtent.ToBannerBottom.INSTANCE,
    val fadeLength: Dp = BannerBackdropFadeLength,
    val blurScale: Float = 1.15f,
    val blurLighten: Float = 0.15f,
)
