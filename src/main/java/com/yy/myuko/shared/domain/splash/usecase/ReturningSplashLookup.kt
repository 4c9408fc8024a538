/*
 * Sealed result of a returning-launch splash lookup, so a `when` over content found, config-only
 * timing or nothing can be exhaustive.
 */
package com.yy.myuko.shared.domain.splash.usecase

import com.yy.myuko.shared.domain.splash.model.SplashDataContent

/**
 * 热启开屏候选查询的结果。
 *
 * [Hit] 命中的开屏内容;[ConfigOnly] 表示本次不展示,仅回传开屏配置的时长/可跳过;[None] 无结果。
 */
sealed interface ReturningSplashLookup {
    data class Hit(val content: SplashDataContent) : ReturningSplashLookup

    data class ConfigOnly(
        val durationSeconds: Int,
        val skipEnabled: Boolean,
    ) : ReturningSplashLookup

    data object None : ReturningSplashLookup
}
