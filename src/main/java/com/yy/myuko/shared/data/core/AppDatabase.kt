/*
 * Declares the app's Room database at schema version 2 with four entity tables, and exposes DAOs
 * for auth info and play history.
 */
package com.yy.myuko.shared.data.core

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import com.yy.myuko.shared.data.auth.local.AuthInfoDao
import com.yy.myuko.shared.data.auth.model.AuthInfoEntity
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryDao
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryDeleteTombstoneEntity
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryEntity

/** 应用主库：账号信息与旧版播放历史。 */
@Database(
    entities = [AppEntity::class, AuthInfoEntity::class, PlayHistoryEntity::class, PlayHistoryDeleteTombstoneEntity::class],
    version = 2,
)
/**
 * Room obtains the database implementation through AppDatabaseConstructor rather than by
 * reflection.
 */
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getAuthInfoDao(): AuthInfoDao
    abstract fun getPlayHistoryDao(): PlayHistoryDao
}
