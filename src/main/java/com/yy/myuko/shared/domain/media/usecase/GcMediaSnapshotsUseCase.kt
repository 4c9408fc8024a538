/*
 * Removes old, unreferenced video detail snapshots, together with their play sources and episodes.
 * The last run time is kept in AppSettings, and the clock is injected so runs can be timed.
 */
package com.yy.myuko.shared.domain.media.usecase

import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.data.media.local.MediaLibraryDao
import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordDao

/**
 * 媒体快照清理 UseCase。删掉抓取时间早于保留期、且不再被下载任务或播放历史引用的视频详情快照
 * （连同它的线路与剧集）。一天最多跑一次。
 */
class GcMediaSnapshotsUseCase(
    private val mediaLibraryDao: MediaLibraryDao,
    private val downloadDao: VideoDownloadDao,
    private val playHistoryRecordDao: PlayHistoryRecordDao,
    private val appSettings: AppSettings,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private val logger = thisLogger()

    // Returns 0 and changes nothing when less than a day has passed since the stored run; e.g. a
    // run at hour 0 makes a call at hour 23 skip and one at hour 25 proceed.
    suspend operator fun invoke(): Int {
        val now = nowMillis()
        if (now - appSettings.lastMediaSnapshotGcAtMs() < MIN_INTERVAL_MS) return 0
        val cutoff = now - RETENTION_MS
        // Ids held by any download task or recent play-history entry are kept whatever their age.
        val referenced = HashSet<Long>()
        referenced += downloadDao.listAllTaskVids()
        playHistoryRecordDao.getAllRecentVideoHistory().forEach { referenced += it.record.videoId }
        val stale = mediaLibraryDao.listDetailGcMeta()
            .filter { it.fetchedAt < cutoff && it.videoId !in referenced }
        stale.forEach { mediaLibraryDao.deleteMediaForVideo(it.videoId) }
        // Saved even when nothing was deleted, so the next run waits a full day. If a delete
        // throws, this line is never reached and the next call tries again.
        appSettings.setLastMediaSnapshotGcAtMs(now)
        if (stale.isNotEmpty()) logger.i { "媒体快照清理: ${stale.size} 个视频" }
        return stale.size
    }

    private companion object {
        const val MIN_INTERVAL_MS = 24L * 60 * 60 * 1000
        /**
         * Thirty days in milliseconds; MIN_INTERVAL_MS above is one day.
         */
        const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
    }
}
