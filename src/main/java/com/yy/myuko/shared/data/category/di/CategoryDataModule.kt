/*
 * Registers the category data layer with Koin as singletons: the API, its cache settings, and a
 * repository wired from the API, those settings, the home cache DAO and a raw response cache.
 */
package com.yy.myuko.shared.data.category.di

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.category.api.CategoryApi
import com.yy.myuko.shared.data.category.local.CategoryCacheSettings
import com.yy.myuko.shared.data.category.repository.CategoryRepositoryImpl
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.domain.category.repository.CategoryRepository

import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

val CategoryDataModule: Module = module {

    // getOrNull lets the API be built even when the invoker, session manager or dataId cache is
    // not registered; any that are missing are passed as null.
    single { CategoryApi(rdicInvoker = getOrNull(), authSessionManager = getOrNull(), dataIdCache = getOrNull()) }

    singleOf(::CategoryCacheSettings)

    // bind makes this single instance resolvable through the CategoryRepository interface.
    single {
        val api = get<CategoryApi>()
        val cacheSettings = get<CategoryCacheSettings>()
        val dao = get<HomeCacheDao>()
        // The raw cache is created inside this definition under the rawCacheFilmFilter name; get
        // fails if no Settings.Factory or HomeCacheDao is registered.
        val rawCache = RawResponseCache(get<Settings.Factory>(), "rawCacheFilmFilter")
        CategoryRepositoryImpl(api, cacheSettings, dao, rawCache)
    } bind CategoryRepository::class
}
