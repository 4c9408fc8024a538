package com.yy.myuko

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.component.room.roomAutoConfiguration

/**
 * Room BootInitializer —— 向 [KoinBootDSL] 注册 [roomAutoConfiguration]。
 *
 * 与 [TelemetryBootInitializer] 同形。
 */
val RoomBootInitializer: KoinBootDSL.() -> Unit = {
    autoConfigurations(roomAutoConfiguration)
}
