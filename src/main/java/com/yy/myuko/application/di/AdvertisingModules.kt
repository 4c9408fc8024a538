package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.ad.di.AdDataModule
import com.yy.myuko.shared.domain.ad.di.AdDomainModule
import com.yy.myuko.shared.presentation.ad.di.adOverlayGuardPlatformModule
import com.yy.myuko.shared.presentation.ad.di.AdUiModule

/** 广告 Koin 模块：data、domain、UI 与平台覆盖防护模块。 */
public val AdvertisingModules: KoinBootDSL.() -> Unit = {
    modules(
        AdDataModule,
        AdDomainModule,
        AdUiModule,
        adOverlayGuardPlatformModule,
    )
}
