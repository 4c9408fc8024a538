package com.yy.myuko.application.heartbeat

import com.yy.myuko.component.koin.KoinPropInstance
import kotlinx.serialization.Serializable

/**
 * 心跳运行时调参，键前缀 `heartbeat`。
 *
 * @property intervalSeconds 周期上报间隔，秒（默认 60）。
 * @property enabled 总开关。默认 true。
 */
@Serializable
@KoinPropInstance("heartbeat")
data class HeartbeatProperties(
    val intervalSeconds: Long = 60,
    val enabled: Boolean = true,
)
