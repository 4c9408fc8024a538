package com.yy.myuko.shared.presentation.screen.splash

import androidx.compose.runtime.Immutable

/**
 * 单个启动画面实例的运行时载体,分两种模式。
 */
@Immutable
sealed interface SplashConfig {
    /** 新用户引导页:[pages] 可翻页滑动。 */
    data class NewUserGuide(val pages: List<GuidePage>) : SplashConfig

    /**
     * 老用户开屏:[content] 媒体,[durationMillis] 时长,[skipEnabled] 是否可跳过。
     * [durationMillis] / [skipEnabled] 有默认值。
     */
    data class ExistingUserSplash(
        val content: SplashMedia,
        val durationMillis: Long = 3_000,
        val skipEnabled: Boolean = true,
    ) : SplashConfig
}
