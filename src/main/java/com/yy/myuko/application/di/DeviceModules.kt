package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.device.di.DeviceDataModule
import com.yy.myuko.shared.domain.device.di.DeviceDomainModule

/**
 * Device 模块 DI 配置
 *
 * 分层注册：Domain 层和 Data 层
 */
val DeviceModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        DeviceDomainModule,
        // Data 层
        DeviceDataModule,
    )
}
