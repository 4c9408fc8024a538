package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Immutable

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
