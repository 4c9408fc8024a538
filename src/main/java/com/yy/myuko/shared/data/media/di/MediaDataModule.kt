/*
 * Registers Koin singletons for three DAOs and the media library repository. Each DAO is fetched
 * from the same MediaLibraryDatabase through the Room scope named by the database class's
 * qualified name. The database is resolved as a RoomDatabase and then cast, so the scope must hold
 * a MediaLibraryDatabase, or the cast throws on first resolution.
 */
package com.yy.myuko.shared.data.media.di

import androidx.room.RoomDatabase
import com.yy.myuko.component.room.getOrCreateRoomScope
import com.yy.myuko.shared.data.danmaku.local.DanmakuSnapshotDao
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.data.media.MediaLibraryRepositoryImpl
import com.yy.myuko.shared.data.media.local.MediaLibraryDao
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabase
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import org.koin.core.parameter.emptyParametersHolder
import org.koin.dsl.bind
import org.koin.dsl.module

/** 媒体库：DAO 取自 MediaLibraryDatabase 的 Room 作用域，仓库在其上。 */
val mediaDataModule = module {
    single<MediaLibraryDao> {
        val database = getKoin()
            .getOrCreateRoomScope(MediaLibraryDatabase::class.qualifiedName.toString())
            .get<RoomDatabase>(parameters = { emptyParametersHolder() }) as MediaLibraryDatabase
        database.getMediaLibraryDao()
    }
    // 首页缓存表与弹幕快照表也在这个库里。
    single<HomeCacheDao> {
        val database = getKoin()
            .getOrCreateRoomScope(MediaLibraryDatabase::class.qualifiedName.toString())
            .get<RoomDatabase>(parameters = { emptyParametersHolder() }) as MediaLibraryDatabase
        database.getHomeCacheDao()
    }
    single<DanmakuSnapshotDao> {
        val database = getKoin()
            .getOrCreateRoomScope(MediaLibraryDatabase::class.qualifiedName.toString())
            .get<RoomDatabase>(parameters = { emptyParametersHolder() }) as MediaLibraryDatabase
        database.getDanmakuSnapshotDao()
    }
    // get() resolves the MediaLibraryDao singleton, and nowMillis keeps its system-clock default.
    single { MediaLibraryRepositoryImpl(get()) } bind MediaLibraryRepository::class
}
