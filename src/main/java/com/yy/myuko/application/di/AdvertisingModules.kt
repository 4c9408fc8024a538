package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.ad.di.adDataModule
import com.yy.myuko.shared.domain.ad.di.adDomainModule
import com.yy.myuko.shared.presentation.ad.di.adOverlayGuardPlatformModule
import com.yy.myuko.shared.presentation.ad.di.adUiModule

/** 广告 Koin 模块：data、domain、UI 与平台覆盖防护模块。 */
public val AdvertisingModules: KoinBootDSL.() -> Unit = {
    modules(
        adDataModule,
        adDomainModule,
        adUiModule,
        adOverlayGuardPlatformModule,
    )
}
