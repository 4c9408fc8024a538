package com.yy.myuko

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.component.telemetry.telemetryAutoConfiguration

/**
 * Telemetry BootInitializer —— 向 [KoinBootDSL] 注册 [telemetryAutoConfiguration]。
 *
 * 与 [RoomBootInitializer] 同形。
 */
val TelemetryBootInitializer: KoinBootDSL.() -> Unit = {
  autoConfigurations(telemetryAutoConfiguration)
}
