/*
 * Koin module that binds BannerRepositoryImpl as the single BannerRepository, resolving its remote
 * source with get().
 */
package com.yy.myuko.shared.data.banner.di

import com.yy.myuko.shared.data.banner.repository.BannerRepositoryImpl
import com.yy.myuko.shared.domain.banner.repository.BannerRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/** 首页 banner 的数据层；远端数据源由 HomeDataModule 提供。 */
val BannerDataModule = module {
    single { BannerRepositoryImpl(get()) } bind BannerRepository::class
}
