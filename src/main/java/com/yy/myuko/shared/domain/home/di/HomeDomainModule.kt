/*
 * Registers the home use cases as Koin singletons, so each is created once on first request and
 * then shared.
 */
package com.yy.myuko.shared.domain.home.di

import com.yy.myuko.shared.domain.home.usecase.GetCategoryContentUseCase
import com.yy.myuko.shared.domain.home.usecase.GetHotPlayUseCase
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase
import com.yy.myuko.shared.domain.home.usecase.GetVideoModulesUseCase
import org.koin.core.module.Module
import org.koin.dsl.module

val HomeDomainModule: Module = module {
    single { GetHotPlayUseCase(get()) }
    single { GetRecommendationsUseCase(get()) }
    single { GetVideoModulesUseCase(get()) }
    // Each get() resolves the type of its constructor parameter, so two dependencies come from the
    // container.
    single { GetCategoryContentUseCase(get(), get()) }
}
