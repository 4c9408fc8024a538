package com.yy.myuko.business.videodownload.persistence

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** 3: parts keep the request headers their source needs. */
val VIDEO_DOWNLOAD_MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `video_part` ADD COLUMN `headersJson` TEXT")
    }
}

/** 4: parts remember the fingerprint of the source they were downloaded from. */
val VIDEO_DOWNLOAD_MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `video_part` ADD COLUMN `sourceFingerprint` TEXT")
    }
}

/** 5: tasks taken over from the legacy store keep their old id. */
val VIDEO_DOWNLOAD_MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `video_task` ADD COLUMN `legacyVid` INTEGER")
        connection.execSQL("ALTER TABLE `video_task` ADD COLUMN `localOnly` INTEGER NOT NULL DEFAULT 0")
    }
}

/** 6: the media-snapshot export tables. */
val VIDEO_DOWNLOAD_MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_snapshot_export_task` (`vid` INTEGER NOT NULL, `videoName` TEXT NOT NULL, `defaultAspectRatio` TEXT, PRIMARY KEY(`vid`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_snapshot_export_part` (`vid` INTEGER NOT NULL, `playerCode` TEXT NOT NULL, `episodeNum` INTEGER NOT NULL, `playerName` TEXT NOT NULL, `episodeName` TEXT NOT NULL, PRIMARY KEY(`vid`, `playerCode`, `episodeNum`))")
    }
}

/** 7: parts keep the quality label shown to the user. */
val VIDEO_DOWNLOAD_MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `video_part` ADD COLUMN `qualityLabel` TEXT")
    }
}
