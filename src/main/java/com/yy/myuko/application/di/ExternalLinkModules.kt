package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.domain.link.di.ExternalLinkDomainModule
import com.yy.myuko.shared.domain.link.di.ExternalLinkPlatformModule

/**
 * ExternalLink 模块 DI 配置
 *
 * 分层注册：Domain 层和 Platform 层
 */
val ExternalLinkModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        ExternalLinkDomainModule,
        // Platform 层
        ExternalLinkPlatformModule,
    )
}
