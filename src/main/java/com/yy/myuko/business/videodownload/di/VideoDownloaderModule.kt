/*
 * Registers the video-download singletons in Koin and wires them into one VideoDownloadManager.
 * Koin builds each single on first request and reuses it afterwards. The database migrations, DAO
 * and cache lookup come from a shared Room scope. A source resolver and two protocol handlers feed
 * a ProtocolDetector. The manager then pulls these together with the HTTP client, crypto, storage,
 * a named base directory and the shared concurrency gate.
 */
package com.yy.myuko.business.videodownload.di

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import com.yy.myuko.business.videodownload.DownloadHttpClient
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VIDEO_DOWNLOAD_MIGRATION_2_3
import com.yy.myuko.business.videodownload.persistence.VIDEO_DOWNLOAD_MIGRATION_3_4
import com.yy.myuko.business.videodownload.persistence.VIDEO_DOWNLOAD_MIGRATION_4_5
import com.yy.myuko.business.videodownload.persistence.VIDEO_DOWNLOAD_MIGRATION_5_6
import com.yy.myuko.business.videodownload.persistence.VIDEO_DOWNLOAD_MIGRATION_6_7
import com.yy.myuko.business.videodownload.persistence.VideoCacheLookup
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase
import com.yy.myuko.business.videodownload.protocol.DirectDownloadHandler
import com.yy.myuko.business.videodownload.protocol.HlsDownloadHandler
import com.yy.myuko.business.videodownload.protocol.ProtocolDetector
import com.yy.myuko.business.videodownload.protocol.ProtocolHandler
import com.yy.myuko.business.videodownload.source.CompositeSourceResolver
import com.yy.myuko.business.videodownload.source.DirectUrlResolver
import com.yy.myuko.business.videodownload.source.SourceResolver
import com.yy.myuko.business.videodownload.task.DownloadConcurrencyGate
import com.yy.myuko.component.room.getOrCreateRoomScope
import com.yy.myuko.component.room.roomMigrationsQualifier
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.mediacrypto.MediaCrypto
import com.yy.myuko.feature.storagemanager.StorageManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.io.files.Path
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Used only in the manager's scope, next to a SupervisorJob, so an exception escaping one launched
 * coroutine is logged as a warning and does not cancel the other coroutines in that scope.
 */
private val downloadScopeExceptionHandler =
    CoroutineExceptionHandler { _, e ->
        logger("VideoDownloadScope").w(throwable = e) { "uncaught exception in video-download scope" }
    }

/** Koin module for the video-download business. */
val VideoDownloaderModule =
    module {
        // One gate built with the value 3; because it is a single, every download started by the
        // manager goes through this same instance.
        single { DownloadConcurrencyGate(3) }

        // Migrations of the VideoDownloadDatabase, registered under its Room migrations qualifier.
        single<List<Migration>>(qualifier = roomMigrationsQualifier(VideoDownloadDatabase::class)) {
            // Each migration starts at the version the previous one ends on, forming an unbroken
            // chain from version 2 up to 7.
            listOf(
                VIDEO_DOWNLOAD_MIGRATION_2_3,
                VIDEO_DOWNLOAD_MIGRATION_3_4,
                VIDEO_DOWNLOAD_MIGRATION_4_5,
                VIDEO_DOWNLOAD_MIGRATION_5_6,
                VIDEO_DOWNLOAD_MIGRATION_6_7,
            )
        }

        // Extract the DAO / VideoCacheLookup interfaces out of the multi-instance database's RoomScope.
        single<VideoDownloadDao> {
            (getOrCreateRoomScope(getKoin(), VideoDownloadDatabase::class.qualifiedName.toString())
                .get<RoomDatabase>() as VideoDownloadDatabase).getVideoDownloadDao()
        }
        // Uses the same scope id as the DAO above, so both read the RoomDatabase held under that
        // id; the cast throws if that database is not a VideoDownloadDatabase.
        single<VideoCacheLookup> {
            (getOrCreateRoomScope(getKoin(), VideoDownloadDatabase::class.qualifiedName.toString())
                .get<RoomDatabase>() as VideoDownloadDatabase).getVideoCacheLookup()
        }

        // --- Protocol pipeline ---
        singleOf(::DirectUrlResolver)
        // The composite currently wraps just the direct-URL resolver, which stays injectable on
        // its own through singleOf.
        single<SourceResolver> { CompositeSourceResolver(listOf(get<DirectUrlResolver>())) }
        // Shares the client held by the DownloadHttpClient single with the HLS handler and the
        // manager.
        single<DirectDownloadHandler> { DirectDownloadHandler(get<DownloadHttpClient>().client, get<MediaCrypto>()) }
        single<HlsDownloadHandler> { HlsDownloadHandler(get<DownloadHttpClient>().client, get<MediaCrypto>()) }
        // The detector receives the HLS handler ahead of the direct one, both being the same
        // instances registered above.
        single<ProtocolDetector> { ProtocolDetector(listOf<ProtocolHandler>(get<HlsDownloadHandler>(), get<DirectDownloadHandler>())) }

        single<VideoDownloadManager> {
            // Resolution fails on first use unless a Path is registered under the name
            // videoBaseDownloadDir; the scope is created here once, since this factory runs only
            // for the single.
            VideoDownloadManager(
                httpClient = get<DownloadHttpClient>().client,
                mediaCrypto = get<MediaCrypto>(),
                storageManager = get<StorageManager>(),
                sourceResolver = get<SourceResolver>(),
                dao = get<VideoDownloadDao>(),
                protocolDetector = get<ProtocolDetector>(),
                baseDownloadDir = get<Path>(named("videoBaseDownloadDir")),
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + downloadScopeExceptionHandler),
                concurrencyGate = get<DownloadConcurrencyGate>(),
            )
        }
    }
