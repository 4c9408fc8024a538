package com.yy.myuko.shared.domain.banner.di

import com.yy.myuko.shared.domain.banner.repository.BannerRepository
import com.yy.myuko.shared.domain.banner.usecase.GetBannersUseCase
import org.koin.dsl.module

/**
 * Registers GetBannersUseCase as a Koin singleton, built with the BannerRepository resolved from
 * the same graph.
 */
val BannerDomainModule = module {
    single { GetBannersUseCase(get<BannerRepository>()) }
}
