/*
 * Registers the play history data layer in Koin. It binds three DAOs taken from two Room
 * databases, the remote API, the repository built on them, and a small file-backed response cache.
 * Each definition is a single, so it is created on first request and then reused. The repository
 * resolves its DAOs, API, settings, and device and media repositories by type, so those bindings
 * must be resolvable when it is first requested.
 */
package com.yy.myuko.shared.data.playhistory.di

import android.content.Context
import androidx.room.RoomDatabase
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.component.room.getOrCreateRoomScope
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.system.files
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.cache.FileRawCacheBackend
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.core.AppDatabase
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabase
import com.yy.myuko.shared.data.playhistory.PlayHistoryRepositoryImpl
import com.yy.myuko.shared.data.playhistory.api.PlayHistoryApi
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistorySyncOutboxDao
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import org.koin.core.parameter.emptyParametersHolder
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val PlayHistoryDataModule = module {
    // DAOs are taken from the Room database living in its own Koin scope
    single<PlayHistoryDao> {
        // The `as` cast throws ClassCastException if the scope's RoomDatabase is not an
        // AppDatabase.
        val database = getKoin()
            .getOrCreateRoomScope(AppDatabase::class.qualifiedName.toString())
            .get<RoomDatabase>(parameters = { emptyParametersHolder() }) as AppDatabase
        database.getPlayHistoryDao()
    }
    single<PlayHistoryRecordDao> {
        // This DAO and the outbox DAO below use the same scope key, the qualified name of
        // MediaLibraryDatabase.
        val database = getKoin()
            .getOrCreateRoomScope(MediaLibraryDatabase::class.qualifiedName.toString())
            .get<RoomDatabase>(parameters = { emptyParametersHolder() }) as MediaLibraryDatabase
        database.getPlayHistoryRecordDao()
    }
    single<PlayHistorySyncOutboxDao> {
        val database = getKoin()
            .getOrCreateRoomScope(MediaLibraryDatabase::class.qualifiedName.toString())
            .get<RoomDatabase>(parameters = { emptyParametersHolder() }) as MediaLibraryDatabase
        database.getPlayHistorySyncOutboxDao()
    }
    single {
        // These dependencies are optional: getOrNull yields null instead of failing when no
        // invoker or session manager is registered.
        PlayHistoryApi(
            semanticInvoker = getOrNull<SemanticInvoker>(),
            authSessionManager = getOrNull<AuthSessionManager>(),
        )
    }
    single {
        // The bind call makes this same instance resolvable as the PlayHistoryRepository interface
        // as well as the implementation type.
        PlayHistoryRepositoryImpl(
            recordDao = get(),
            syncOutboxDao = get(),
            api = get(),
            authSettings = get(),
            deviceRepository = get(),
            mediaLibraryRepository = get(),
            legacyDao = get(),
        )
    } bind PlayHistoryRepository::class
    single<RawResponseCache>(named("rawCacheHistoryFirstScreen")) {
        // The cache directory and the settings store share one name, and maxBytes caps storage at
        // 1 MiB (1024 × 1024 = 1,048,576 bytes).
        RawResponseCache(
            backend = FileRawCacheBackend(
                dir = get<Context>().files.dataDir.resolve("rawCacheHistoryFirstScreen"),
                maxBytes = 1024L * 1024L,
                meta = get<Settings.Factory>().create("rawCacheHistoryFirstScreen"),
            ),
        )
    }
}
