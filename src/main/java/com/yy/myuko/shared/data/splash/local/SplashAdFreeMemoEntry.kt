package com.yy.myuko.shared.data.splash.local

import kotlinx.serialization.Serializable

/**
 * 启动页免广记忆条目：记录 levelId、catalogConfigVersion 与记录时间
 *
 * - [noAnswer] 缺省为 false，序列化数据中缺失时取该默认值
 */
@Serializable
data class SplashAdFreeMemoEntry(
    val levelId: String,
    val catalogConfigVersion: Long,
    val recordedAtEpochMs: Long,
    val noAnswer: Boolean = false,
)
