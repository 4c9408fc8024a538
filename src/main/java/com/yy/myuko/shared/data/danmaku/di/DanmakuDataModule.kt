/*
 * Koin module that wires the danmaku data layer: one shared preferences store, an API client and a
 * repository built on both. The repository also gets a config sync engine whose local store wraps
 * that same preferences store.
 */
package com.yy.myuko.shared.data.danmaku.di

import com.yy.myuko.shared.data.config.sync.ClientConfigSyncEngineFactory
import com.yy.myuko.shared.data.danmaku.DanmakuRepositoryImpl
import com.yy.myuko.shared.data.danmaku.api.DanmakuApi
import com.yy.myuko.shared.data.danmaku.local.DanmakuConfigLocalStore
import com.yy.myuko.shared.data.danmaku.local.DanmakuDataStore
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import org.koin.dsl.module

val DanmakuDataModule = module {
    single {
        DanmakuDataStore(
            get(),
            get(),
            get(),
        )
    }
    // getOrNull passes null when no semantic invoker or auth session is registered, so resolution
    // does not fail.
    single<DanmakuApi> {
        DanmakuApi(
            semanticInvoker = getOrNull(),
            authSession = getOrNull(),
        )
    }
    single<DanmakuRepository> {
        // Resolved once so the repository and its config local store share one instance.
        val dataStore: DanmakuDataStore = get()
        DanmakuRepositoryImpl(
            api = get(),
            dataStore = dataStore,
            snapshotDao = get(),
            authSettings = get(),
            configSyncEngine = get<ClientConfigSyncEngineFactory>().create(DanmakuConfigLocalStore(dataStore)),
            blockedAuthorStore = get(),
        )
    }
}
