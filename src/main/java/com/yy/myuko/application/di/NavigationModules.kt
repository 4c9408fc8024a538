/*
 * Registers three navigation guards as Koin singletons, each also bound to NavGuard so they can be
 * resolved together through that type; NavigationModules hands the module to the boot DSL.
 */
package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.core.ui.navigation.NavGuard
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.presentation.navigation.AuthNavGuard
import com.yy.myuko.shared.presentation.navigation.EpisodeDetailPrefetchGuard
import com.yy.myuko.shared.presentation.navigation.EpisodeRepeatNavGuard
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * 导航守卫注册：三个守卫均以单例注册并绑定为 [NavGuard]。
 * [EpisodeDetailPrefetchGuard] 必需 VideoRepository，其余三个预取依赖可缺省（getOrNull）。
 */
private val NavigationModule = module {
    single { EpisodeRepeatNavGuard() } bind NavGuard::class
    single { AuthNavGuard(get(), get<LoginOverlay>()) } bind NavGuard::class
    single {
        // Koin singles are built on first request, so an unresolvable first argument fails only
        // when this guard is first requested, not at registration.
        EpisodeDetailPrefetchGuard(
            get(),
            getOrNull(),
            getOrNull(),
            getOrNull(),
        )
    } bind NavGuard::class
}

val NavigationModules: KoinBootDSL.() -> Unit = {
    modules(NavigationModule)
}
