package com.yy.myuko.business.videodownload.persistence

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.io.files.Path

/**
 * One episode in one quality from one player source. [status] holds a
 * [com.yy.myuko.business.videodownload.task.VideoPartStatus] name; [localPath] is the folder the
 * encrypted files go to.
 */
@Entity(
    tableName = "video_part",
    foreignKeys = [
        ForeignKey(
            entity = VideoTaskEntity::class,
            parentColumns = ["vid"],
            childColumns = ["vid"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index("vid"),
        Index(value = ["vid", "episodeNum", "quality", "playerCode"], unique = true),
    ],
)
data class VideoPartEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val vid: Long,
    val playerCode: String,
    val sourceUrl: String,
    val localPath: String,
    val protocolType: String? = null,
    val mediaFileExt: String? = null,
    val status: String,
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val hlsSegmentIndex: Int = 0,
    val hlsSegmentCount: Int = 0,
    val retryCount: Int = 0,
    val errorMessage: String? = null,
    val updatedAt: Long,
    val quality: String,
    val episodeNum: Int,
    val headersJson: String? = null,
    val sourceFingerprint: String? = null,
    val qualityLabel: String? = null,
)

/** The folder that holds this part's encrypted files. */
fun getLocalDir(entity: VideoPartEntity): Path = Path(entity.localPath)
