/*
 * Declares one Room database holding fourteen entity tables: media details, play history, watch
 * state, home cache, danmaku snapshots and banner cache. It exposes seven DAO getters. The schema
 * version is 10. Room requires a version change, with a migration or fallback, whenever a listed
 * entity's schema changes.
 */
package com.yy.myuko.shared.data.media.local

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import com.yy.myuko.shared.data.banner.local.BannerCacheDao
import com.yy.myuko.shared.data.banner.model.BannerCacheEntity
import com.yy.myuko.shared.data.danmaku.local.DanmakuSnapshotDao
import com.yy.myuko.shared.data.danmaku.model.DanmakuSnapshotEntity
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.data.home.model.HomeFeedEntity
import com.yy.myuko.shared.data.home.model.HomeFeedVideoEntity
import com.yy.myuko.shared.data.home.model.HomeVideoModuleEntity
import com.yy.myuko.shared.data.home.model.HomeVideoModuleVideoEntity
import com.yy.myuko.shared.data.home.model.HomeVideoModulesSnapshotEntity
import com.yy.myuko.shared.data.media.model.EpisodeSnapshotEntity
import com.yy.myuko.shared.data.media.model.PlaySourceEntity
import com.yy.myuko.shared.data.media.model.VideoDetailEntity
import com.yy.myuko.shared.data.playback.local.EpisodeWatchStateDao
import com.yy.myuko.shared.data.playback.model.EpisodeWatchStateEntity
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistorySyncOutboxDao
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryRecordEntity
import com.yy.myuko.shared.data.playhistory.model.PlayHistorySyncOutboxEntity
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryTombstoneEntity

/** 媒体库：视频详情、播放历史、观看进度、首页缓存、弹幕快照与 banner。 */
@Database(
    entities = [
        VideoDetailEntity::class,
        PlaySourceEntity::class,
        EpisodeSnapshotEntity::class,
        PlayHistoryRecordEntity::class,
        PlayHistoryTombstoneEntity::class,
        PlayHistorySyncOutboxEntity::class,
        EpisodeWatchStateEntity::class,
        HomeFeedEntity::class,
        HomeFeedVideoEntity::class,
        HomeVideoModulesSnapshotEntity::class,
        HomeVideoModuleEntity::class,
        HomeVideoModuleVideoEntity::class,
        DanmakuSnapshotEntity::class,
        BannerCacheEntity::class,
    ],
    version = 10,
)
/**
 * Room uses the named constructor object to create this database without reflection, as in Kotlin
 * Multiplatform setups.
 */
@ConstructedBy(MediaLibraryDatabaseConstructor::class)
abstract class MediaLibraryDatabase : RoomDatabase() {
    /**
     * Every getter returns a DAO over this one database, so they share its connection and
     * transactions.
     */
    abstract fun getMediaLibraryDao(): MediaLibraryDao
    abstract fun getPlayHistoryRecordDao(): PlayHistoryRecordDao
    abstract fun getPlayHistorySyncOutboxDao(): PlayHistorySyncOutboxDao
    abstract fun getEpisodeWatchStateDao(): EpisodeWatchStateDao
    /**
     * The media Koin module binds this getter, getMediaLibraryDao and getDanmakuSnapshotDao as
     * singletons.
     */
    abstract fun getHomeCacheDao(): HomeCacheDao
    abstract fun getDanmakuSnapshotDao(): DanmakuSnapshotDao
    abstract fun getBannerCacheDao(): BannerCacheDao
}
