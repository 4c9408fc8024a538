/*
 * Registers cache singletons with Koin: the cached-play repository exposed through its interface,
 * a NotModifiedResponseCache, and two RawResponseCache instances told apart by named qualifiers,
 * one backed by files and one by Settings.
 */
package com.yy.myuko.shared.data.cache.di

import android.content.Context
import androidx.room.RoomDatabase
import com.russhwolf.settings.Settings
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VideoCacheLookup
import com.yy.myuko.core.io.resolve
import com.yy.myuko.component.room.getOrCreateRoomScope
import com.yy.myuko.core.system.files
import com.yy.myuko.shared.data.cache.FileRawCacheBackend
import com.yy.myuko.shared.data.cache.NotModifiedResponseCache
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.repository.CachedPlayRepositoryImpl
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabase
import com.yy.myuko.shared.data.playback.repository.EpisodeWatchStateRepositoryImpl
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playback.repository.EpisodeWatchStateRepository
import org.koin.core.parameter.emptyParametersHolder
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/** 本地缓存相关依赖装配。 */
val CacheDataModule = module {
    // bind lets callers resolve this instance by CachedPlayRepository as well as by its concrete
    // type.
    single { CachedPlayRepositoryImpl(get<VideoCacheLookup>(), get<VideoDownloadManager>(), get<MediaLibraryRepository>()) } bind CachedPlayRepository::class

    // 分集观看进度：存在媒体库 Room 库的 episode_watch_state 表，已下载页按它显示观看状态。
    single<EpisodeWatchStateRepository> {
        val database = getKoin()
            .getOrCreateRoomScope(MediaLibraryDatabase::class.qualifiedName.toString())
            .get<RoomDatabase>(parameters = { emptyParametersHolder() }) as MediaLibraryDatabase
        EpisodeWatchStateRepositoryImpl(database.getEpisodeWatchStateDao())
    }

    // HTTP 304 条件裁决表。
    single { NotModifiedResponseCache(get()) }
    // 账户快照:FileRawCacheBackend 落独立文件目录 rawCacheAccountSnapshot,元数据存于同名 Settings。
    single(named("rawCacheAccountSnapshot")) {
        // The directory name and the Settings name share one string; maxBytes is 4 × 1024 × 1024 =
        // 4194304 bytes.
        RawResponseCache(
            FileRawCacheBackend(
                dir = get<Context>().files.dataDir.resolve("rawCacheAccountSnapshot"),
                maxBytes = 4L * 1024 * 1024,
                meta = get<Settings.Factory>().create("rawCacheAccountSnapshot"),
            ),
        )
    }
    // 详情页推荐:Settings 后端。
    single(named("rawCacheDetailRecs")) { RawResponseCache(get<Settings.Factory>(), "rawCacheDetailRecs") }
}
