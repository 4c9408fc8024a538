package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.crash.di.CrashDataModule
import com.yy.myuko.shared.data.crash.di.CrashPlatformModule
import com.yy.myuko.shared.domain.crash.di.CrashDomainModule

/**
 * Crash 模块 DI 配置
 *
 * 分层注册：Domain 层、Data 层和 Platform 层
 */
val CrashModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        CrashDomainModule,
        // Data 层
        CrashDataModule,
        // Platform 层
        CrashPlatformModule,
    )
}
