/*
 * Registers one challenge overlay built from the captcha generate and verify use cases, plus an
 * exception handler constructed with that same overlay. The challenge boot block then loads these
 * bindings together with the challenge data and domain modules. Both bindings are lazy singletons,
 * so the handler and any OverlayProvider lookup share one overlay object.
 */
package com.yy.myuko.application.di

import com.yy.myuko.api.interceptor.ApiExceptionHandler
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.core.ui.foundation.overlay.OverlayProvider
import com.yy.myuko.shared.data.challenge.di.ChallengeDataModule
import com.yy.myuko.shared.domain.challenge.ChallengeExceptionHandler
import com.yy.myuko.shared.domain.challenge.ChallengeOverlay
import com.yy.myuko.shared.domain.challenge.di.ChallengeDomainModule
import com.yy.myuko.shared.domain.challenge.usecase.GenerateCaptchaUseCase
import com.yy.myuko.shared.domain.challenge.usecase.VerifyCaptchaUseCase
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Challenge DI 模块
 *
 * 注册 ChallengeOverlay（绑定为 OverlayProvider）与 ChallengeExceptionHandler（绑定为 ApiExceptionHandler），
 * 并与 Data 层、Domain 层模块一起组合。
 */
val ChallengeInterceptorModule =
    module(createdAtStart = false) {
        single { ChallengeOverlay(get<GenerateCaptchaUseCase>(), get<VerifyCaptchaUseCase>()) }
            .bind<OverlayProvider>()
        // Resolving by the concrete ChallengeOverlay type returns the same singleton that is also
        // exposed as OverlayProvider.
        single { ChallengeExceptionHandler(get<ChallengeOverlay>()) }
            .bind<ApiExceptionHandler>()
    }

val ChallengeModules: KoinBootDSL.() -> Unit = {
    modules(
        ChallengeDataModule,
        ChallengeDomainModule,
        ChallengeInterceptorModule,
    )
}
