/*
 * Provides one StorageManagerImpl singleton, also resolvable as StorageManager, whose cache root
 * is the cache directory reached from the Context registered in Koin, with prefRepo passed as
 * null.
 */
package com.yy.myuko.application.di

import android.content.Context
import com.yy.myuko.core.system.files
import com.yy.myuko.feature.storagemanager.StorageManager
import com.yy.myuko.feature.storagemanager.StorageManagerImpl
import org.koin.dsl.bind
import org.koin.dsl.module

// -- 存储管理器 --
val StorageManagerModule = module {
    single<StorageManagerImpl> {
        StorageManagerImpl(
            cacheRoot = get<Context>().files.cacheDir,
            prefRepo = null,
        )
    } bind StorageManager::class
}
