/*
 * Copies old-format downloads into the new download tables once, guarded by a done flag in app
 * settings. The scanned videos have their ids mapped in one batch call. Then each video becomes a
 * task row, its parts become completed part rows, and a detail snapshot goes into the media
 * library. The flag is set only at the end, so a failed mapping leaves it unset and the import
 * runs again on the next call.
 */
package com.yy.myuko.shared.domain.download.usecase

import arrow.core.getOrElse
import com.yy.myuko.business.videodownload.legacy.LegacyDownloadSource
import com.yy.myuko.business.videodownload.legacy.LegacyKind
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.persistence.VideoTaskEntity
import com.yy.myuko.business.videodownload.task.VideoPartStatus
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.domain.download.LegacyIdMappingRepository
import com.yy.myuko.shared.domain.download.downloadTraceLogger
import com.yy.myuko.shared.domain.download.model.LegacyIdMapping
import com.yy.myuko.shared.domain.media.model.MediaSnapshotSource
import com.yy.myuko.shared.domain.media.model.VideoDetailSnapshot
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import kotlinx.datetime.Clock

/**
 * 把旧版下载导入新的下载库（一次性）：旧 id 经服务端映射成新 id，映射不到的以旧 id 记为仅本地；
 * 映射接口失败时不记完成，下次启动再导。
 */
class LegacyImportUseCase(
    private val source: LegacyDownloadSource,
    private val dao: VideoDownloadDao,
    private val appSettings: AppSettings,
    private val legacyIdMapping: LegacyIdMappingRepository,
    private val libraryRepository: MediaLibraryRepository,
) {
    suspend operator fun invoke() {
        if (appSettings.isLegacyImportDone()) return
        val videos = source.scan()
        if (videos.isNotEmpty()) {
            // A failed mapping call returns before any row is written and without setting the done
            // flag.
            val mapping = legacyIdMapping.mapBatch(videos.map { it.vid }).getOrElse { error ->
                downloadTraceLogger.w { "legacyImport mapping failed, retry next start: $error" }
                return
            }
            val now = Clock.System.now().toEpochMilliseconds()
            for (video in videos) {
                // An id that is Ambiguous, NotFound or missing from the map keeps its old value,
                // and its task is marked local only.
                val newVid = (mapping[video.vid] as? LegacyIdMapping.Mapped)?.newId
                val vid = newVid ?: video.vid
                // The task size is the sum of its parts' sizes, so parts of 100 and 250 bytes give
                // 350. The old id is always kept as legacyVid.
                dao.insertTaskIgnore(
                    VideoTaskEntity(
                        vid = vid,
                        coverUrl = "",
                        coverLocalPath = video.coverLocalPath,
                        createdAt = now,
                        lastAccessedAt = now,
                        totalSizeBytes = video.parts.sumOf { it.sizeBytes },
                        legacyVid = video.vid,
                        localOnly = newVid == null,
                    ),
                )
                // Parts are numbered from 1 in scan order and stored as completed, with progress 1
                // and total equal to downloaded bytes. HLS parts get protocol "hls" and their
                // segment count as both index and count.
                video.parts.forEachIndexed { index, part ->
                    dao.insertPartIgnore(
                        VideoPartEntity(
                            vid = vid,
                            playerCode = part.sourceType,
                            sourceUrl = "",
                            localPath = part.dir,
                            protocolType = if (part.kind == LegacyKind.HLS) "hls" else null,
                            status = VideoPartStatus.COMPLETED.name,
                            progress = 1f,
                            downloadedBytes = part.sizeBytes,
                            totalBytes = part.sizeBytes,
                            hlsSegmentIndex = part.hlsSegmentCount,
                            hlsSegmentCount = part.hlsSegmentCount,
                            updatedAt = now,
                            quality = "",
                            episodeNum = index + 1,
                            qualityLabel = part.partName,
                        ),
                    )
                }
                // A failed snapshot is only logged; it neither stops the loop nor keeps the done
                // flag from being set.
                libraryRepository.upsertVideoDetail(
                    VideoDetailSnapshot(videoId = vid, title = video.videoName, coverLocalPath = video.coverLocalPath),
                    MediaSnapshotSource.LEGACY,
                ).onLeft { downloadTraceLogger.w { "legacyImport detail snapshot failed vid=$vid: $it" } }
            }
            downloadTraceLogger.i { "legacyImport imported videos=${videos.size}" }
        }
        // This is also reached when the scan finds nothing, so an empty scan finishes the import
        // for good.
        appSettings.markLegacyImportDone()
    }
}
