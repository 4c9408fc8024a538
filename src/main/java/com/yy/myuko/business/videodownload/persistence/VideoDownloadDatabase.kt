/*
 * Declares the Room database at schema version 7 over four entity tables. It exposes the download
 * DAO and the read-only cache lookup, and @ConstructedBy names the object Room uses to build it.
 */
package com.yy.myuko.business.videodownload.persistence

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        VideoTaskEntity::class,
        VideoPartEntity::class,
        MediaSnapshotExportTaskEntity::class,
        MediaSnapshotExportPartEntity::class,
    ],
    version = 7,
)
@ConstructedBy(VideoDownloadDatabaseConstructor::class)
abstract class VideoDownloadDatabase : RoomDatabase() {
    abstract fun getVideoDownloadDao(): VideoDownloadDao
    abstract fun getVideoCacheLookup(): VideoCacheLookup
}
