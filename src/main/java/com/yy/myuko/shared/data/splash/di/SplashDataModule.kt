package com.yy.myuko.shared.data.splash.di

import com.yy.myuko.shared.data.splash.CoilSplashImagePreloader
import com.yy.myuko.shared.data.splash.SplashRepositoryImpl
import com.yy.myuko.shared.data.splash.api.SplashApi
import com.yy.myuko.shared.data.splash.local.SplashCacheSettings
import com.yy.myuko.shared.domain.splash.SplashImagePreloader
import com.yy.myuko.shared.domain.splash.SplashRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * 启动页功能的 Koin 装配清单。
 *
 * 关键：
 * - `SplashApi` 以可选方式注入 SemanticInvoker 与 AuthSessionManager，二者未注册时传入 null
 * - `SplashRepositoryImpl` 通过 Koin `bind(SplashRepository::class)` 提供给 domain 层
 * - `SplashCacheSettings` 基于 `Settings.Factory` 构造
 */
val SplashDataModule = module {
    single {
        // Each get() is resolved by parameter type, so all three must be registered or resolving
        // the repository throws.
        SplashRepositoryImpl(
            get(),
            get(),
            get(),
        )
    } bind SplashRepository::class

    single { SplashCacheSettings(get()) }

    single {
        // Using getOrNull lets the API be built when these optional dependencies are not
        // registered; get() would throw when the API is first resolved.
        SplashApi(
            getOrNull(),
            getOrNull(),
        )
    }

    // 图片预热：CoilSplashImagePreloader 以 Context 构造，绑定为 SplashImagePreloader
    single { CoilSplashImagePreloader(get()) } bind SplashImagePreloader::class
}
