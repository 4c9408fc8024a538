package com.yy.myuko.shared.domain.challenge.di

import com.yy.myuko.shared.domain.challenge.usecase.GenerateCaptchaUseCase
import com.yy.myuko.shared.domain.challenge.usecase.VerifyCaptchaUseCase
import org.koin.dsl.module

/** The captcha use cases; ChallengeRepository comes from the data module. */
val ChallengeDomainModule = module {
    factory { GenerateCaptchaUseCase(get()) }
    factory { VerifyCaptchaUseCase(get()) }
}
