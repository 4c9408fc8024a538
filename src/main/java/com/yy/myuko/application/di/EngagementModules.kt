package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.engagement.di.EngagementDataModule
import com.yy.myuko.shared.domain.engagement.di.EngagementDomainModule

/**
 * Engagement 模块 DI 配置
 *
 * 分层注册：Domain 层和 Data 层
 */
val EngagementModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        EngagementDomainModule,
        // Data 层
        EngagementDataModule,
    )
}
