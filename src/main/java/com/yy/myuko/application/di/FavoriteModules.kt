package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.favorite.di.FavoriteDataModule
import com.yy.myuko.shared.domain.favorite.di.FavoriteDomainModule

/**
 * Favorite 模块 DI 配置
 *
 * 分层注册：Domain 层和 Data 层
 */
val FavoriteModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        FavoriteDomainModule,
        // Data 层
        FavoriteDataModule,
    )
}
