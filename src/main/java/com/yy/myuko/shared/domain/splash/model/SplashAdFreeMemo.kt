package com.yy.myuko.shared.domain.splash.model

/**
 * 开屏免广本地备忘:服务器对某档免广判定的最近一次结果。
 *
 * - [levelId] / [catalogConfigVersion]:备忘绑定的失效键——等级或档位目录版本一变即不再匹配。
 * - [recordedAtEpochMs]:写入时刻(ms),用于按最大陈旧时长判陈旧。
 * - [noAnswer]:服务器对该档的最近一次是否"无答复"。
 */
data class SplashAdFreeMemo(
    val levelId: String,
    val catalogConfigVersion: Long,
    val recordedAtEpochMs: Long,
    val noAnswer: Boolean = false,
)
