package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.banner.di.BannerDataModule
import com.yy.myuko.shared.data.category.di.CategoryDataModule
import com.yy.myuko.shared.data.guide.di.GuideDataModule
import com.yy.myuko.shared.data.home.di.HomeDataModule
import com.yy.myuko.shared.domain.banner.di.BannerDomainModule
import com.yy.myuko.shared.domain.category.di.CategoryDomainModule
import com.yy.myuko.shared.domain.guide.di.GuideDomainModule
import com.yy.myuko.shared.domain.home.di.HomeDomainModule

/**
 * Home 模块 DI 配置
 *
 * 分层注册：Domain 层和 Data 层（分类、横幅、首页、引导）
 */
val HomeModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        CategoryDomainModule, BannerDomainModule, HomeDomainModule, GuideDomainModule,
        // Data 层
        CategoryDataModule, BannerDataModule, HomeDataModule, GuideDataModule,
    )
}
