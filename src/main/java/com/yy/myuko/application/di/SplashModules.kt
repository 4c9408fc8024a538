package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.splash.di.SplashDataModule
import com.yy.myuko.shared.domain.splash.di.SplashDomainModule

/**
 * Splash 域模块注册：domain `SplashDomainModule` + data `SplashDataModule`。
 */
val SplashModules: KoinBootDSL.() -> Unit = {
    modules(SplashDomainModule, SplashDataModule)
}
