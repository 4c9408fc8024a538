/*
 * Registers the splash use cases and a time-window validator as Koin singletons, so each is
 * created once and shared by every consumer that injects it.
 */
package com.yy.myuko.shared.domain.splash.di

import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.splash.SplashImagePreloader
import com.yy.myuko.shared.domain.splash.SplashRepository
import com.yy.myuko.shared.domain.splash.usecase.AlreadyFirstLaunchUseCase
import com.yy.myuko.shared.domain.splash.usecase.FirstLaunchUseCase
import com.yy.myuko.shared.domain.splash.usecase.GetCachedReturningSplashUseCase
import com.yy.myuko.shared.domain.splash.usecase.SplashAdExemptionUseCase
import com.yy.myuko.shared.domain.splash.usecase.SplashPrefetchUseCase
import com.yy.myuko.shared.domain.splash.usecase.SplashTimeWindowValidator
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Splash ドメイン層 DI モジュール
 *
 * 依存はすべて get()（必須）で解決する。
 */
val SplashDomainModule: Module = module {
    single { FirstLaunchUseCase(get<SplashRepository>()) }
    single { AlreadyFirstLaunchUseCase(get<SplashRepository>()) }
    single { SplashTimeWindowValidator() }
    // Receives the same validator instance defined above, together with the repository and image
    // preloader, which must be bound in another loaded module.
    single {
        GetCachedReturningSplashUseCase(
            get<SplashRepository>(),
            get<SplashTimeWindowValidator>(),
            get<SplashImagePreloader>(),
        )
    }
    single { SplashPrefetchUseCase(get<SplashRepository>(), get<SplashImagePreloader>()) }
    // Membership data comes from MembershipRepository, so this module depends on that binding
    // being present as well.
    single { SplashAdExemptionUseCase(get<SplashRepository>(), get<MembershipRepository>()) }
}
