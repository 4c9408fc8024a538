/*
 * Registers the search data layer as Koin singletons: the API client, a repository that wraps it
 * with a raw response cache, and a settings-backed history store. The repository and the history
 * store are also bound to their domain interfaces, so callers who ask for an interface get that
 * same single instance.
 */
package com.yy.myuko.shared.data.search.di

import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.account.accountOwnerKeyProvider
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.search.SearchRepositoryImpl
import com.yy.myuko.shared.data.search.api.SearchApi
import com.yy.myuko.shared.data.search.local.SearchSettings
import com.yy.myuko.shared.domain.search.repository.SearchHistoryRepository
import com.yy.myuko.shared.domain.search.repository.SearchRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * 搜索链路的共享数据层依赖装配：
 * - [SearchApi]：基于语义调用器与会话管理器的搜索接口
 * - [SearchRepositoryImpl]：仓库实现入口
 * - [SearchSettings]：搜索历史本地持久化，实现 [SearchHistoryRepository]
 */
val SearchDataModule = module {
    // getOrNull lets the API be built even when no invoker or session manager is registered, in
    // which case it receives null for them.
    single { SearchApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }

    single {
        // The response cache is created inline with a fixed string argument rather than resolved
        // from Koin, so this repository owns its instance while sharing the registered
        // Settings.Factory.
        SearchRepositoryImpl(
            api = get<SearchApi>(),
            rawCache = RawResponseCache(
                get<Settings.Factory>(),
                "rawCacheSearchConfig",
            ),
        )
    } bind SearchRepository::class

    // 搜索历史按账号维度隔离（键名 "searchHistory@ownerKey"），各账号各看各的历史。
    single {
        SearchSettings(get<Settings.Factory>(), accountOwnerKeyProvider(getOrNull<AuthSessionManager>()))
    } bind SearchHistoryRepository::class
}
