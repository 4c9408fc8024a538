package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.coin.di.CoinDataModule
import com.yy.myuko.shared.domain.coin.di.CoinDomainModule

/**
 * Coin 模块 DI 配置
 *
 * 分层注册：Domain 层和 Data 层
 */
val CoinModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        CoinDomainModule,
        // Data 层
        CoinDataModule,
    )
}
