/*
 * Every state except Finished carries a SplashConfig. Showing declares config as a shared
 * property, so callers can read it without checking which variant they have. Ad can carry an ad
 * load that is already running; it is null when none was started.
 */
package com.yy.myuko.shared.presentation.screen.splash

import arrow.core.Either
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdSuccess
import kotlinx.coroutines.Deferred

/**
 * 开屏页状态:Loading → Showing(品牌图 / 开屏广告)→ Finished。
 */
sealed interface SplashState {
    /** 启动中,[config] 为兜底的开屏配置。 */
    data class Loading(val config: SplashConfig) : SplashState

    /** 正在展示开屏内容。 */
    sealed interface Showing : SplashState {
        val config: SplashConfig

        /** 品牌图(老用户开屏)或新用户引导页。 */
        data class Brand(override val config: SplashConfig) : Showing

        /** 开屏广告阶段;[splashAdJob] 为品牌图阶段起的预加载。 */
        data class Ad(
            override val config: SplashConfig,
            val splashAdJob: Deferred<Either<AdError, AdSuccess>>? = null,
        ) : Showing
    }

    /** 开屏结束,进入主页。 */
    data object Finished : SplashState
}
