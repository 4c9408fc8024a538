package com.yy.myuko.application.crash

import com.yy.myuko.component.koin.KoinPropInstance
import kotlinx.serialization.Serializable

/**
 * 崩溃日志开关，键前缀 `crash`。
 *
 * @property enabled 总开关（关时不装未处理异常 hook，也不补报）。默认 true。
 * @property immediateUploadTimeoutMs 崩溃现场上报的超时上限，毫秒；0 表示只落盘、下次启动补报。默认 3000。
 */
@Serializable
@KoinPropInstance("crash")
data class CrashReportProperties(
    val enabled: Boolean = true,
    val immediateUploadTimeoutMs: Long = 3_000L,
)
