/*
 * Copies media snapshots left in the download library's export tables into the media library once.
 * invoke checks a completion flag first; if it is set, only leftover export rows are cleared.
 * Otherwise it loads export videos, their episode rows and matching download tasks, then writes
 * each video through backfillVideo. Only when every video succeeds is the flag set and the export
 * tables cleared; any failure keeps both for a rerun. clearExport logs errors instead of throwing.
 */
package com.yy.myuko.shared.domain.media.usecase

import arrow.core.Either
import arrow.core.getOrElse

import com.yy.myuko.business.videodownload.persistence.MediaSnapshotExportPartEntity
import com.yy.myuko.business.videodownload.persistence.MediaSnapshotExportTaskEntity
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.business.videodownload.persistence.VideoTaskEntity
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.domain.media.model.EpisodeSnapshot
import com.yy.myuko.shared.domain.media.model.MediaSnapshotSource
import com.yy.myuko.shared.domain.media.model.PlaySourceSnapshot
import com.yy.myuko.shared.domain.media.model.VideoDetailSnapshot
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository

/**
 * 媒体库回填 UseCase。把下载库摆渡表里遗留的媒体快照写入媒体库,
 * 全部写入成功后置完成标志并清空摆渡表。
 */
class BackfillMediaLibraryUseCase(
    private val downloadDao: VideoDownloadDao,
    private val mediaLibraryRepository: MediaLibraryRepository,
    private val appSettings: AppSettings,
) {
    private val logger = thisLogger()

    /** 回填输入:摆渡表的视频行与分集行,以及按 vid 查到的 VideoTaskEntity(取 coverUrl / coverLocalPath)。 */
    data class BackfillSource(
        val exportTasks: List<MediaSnapshotExportTaskEntity>,
        val exportParts: List<MediaSnapshotExportPartEntity>,
        val taskByVid: Map<Long, VideoTaskEntity>,
    )

    suspend operator fun invoke() {
        if (appSettings.isMediaLibraryBackfillDone()) {
            // 已完成:只清理摆渡表残留。
            clearExport("回填已完成,清理迁移摆渡残留")
            return
        }

        // 读取与组装中任一异常都记日志并跳过本次回填。
        val source = Either.catch {
            val exportTasks = downloadDao.listMediaSnapshotExportTasks()
            val exportParts = downloadDao.listMediaSnapshotExportParts()
            // Export videos without a download task are left out of this map, so they are still
            // written, just with no cover.
            val taskByVid = exportTasks.mapNotNull { exportTask ->
                downloadDao.getTask(exportTask.vid)?.let { exportTask.vid to it }
            }.toMap()
            BackfillSource(exportTasks, exportParts, taskByVid)
        }.getOrElse { cause ->
            logger.w(cause) { "媒体库回填读取摆渡表失败,本次跳过" }
            return
        }

        // Episode rows whose vid matches no export video are never written.
        val partsByVid = source.exportParts.groupBy { it.vid }
        // count visits every video and does not stop at the first failure. For example, with 3
        // videos of which 1 fails, failed is 1 and nothing is marked or cleared.
        val failed = source.exportTasks.count { exportTask ->
            !backfillVideo(exportTask, source.taskByVid[exportTask.vid], partsByVid[exportTask.vid].orEmpty())
        }

        // 一条都没失败才标完成;任一失败则标志不置,摆渡行一并保留,下次启动重跑。
        if (failed == 0) {
            // The flag is set before clearing, so a failed clear is retried by the early branch on
            // the next run.
            appSettings.markMediaLibraryBackfillDone()
            clearExport("回填完成")
            logger.i { "媒体库回填完成: ${source.exportTasks.size} 个视频" }
        } else {
            logger.w { "媒体库回填部分失败($failed/${source.exportTasks.size}),不置完成标志,下次启动重跑" }
        }
    }

    // 写入单个视频的详情、播放源与分集,返回是否全部写入成功。
    private suspend fun backfillVideo(
        exportTask: MediaSnapshotExportTaskEntity,
        task: VideoTaskEntity?,
        parts: List<MediaSnapshotExportPartEntity>,
    ): Boolean {
        val videoDetail = VideoDetailSnapshot(
            videoId = exportTask.vid,
            title = exportTask.videoName,
            coverUrl = task?.coverUrl?.takeUnless { it.isBlank() },
            coverLocalPath = task?.coverLocalPath,
            defaultAspectRatio = exportTask.defaultAspectRatio,
        )
        val videoResult = mediaLibraryRepository.upsertVideoDetail(videoDetail, MediaSnapshotSource.LEGACY)
        // Play source order comes from first appearance in parts. Player codes A, B, A give A
        // index 0 and B index 1.
        val playSourceResult = mediaLibraryRepository.upsertPlaySources(
            exportTask.vid,
            parts.distinctBy { it.playerCode }
                .mapIndexed { index, p -> PlaySourceSnapshot(p.playerCode, p.playerName, index) },
            replaceAll = false,
        )
        // Each player code gets one upsertEpisodes call. A video with no parts makes no episode
        // calls.
        val episodeResults = parts.groupBy { it.playerCode }.map { (code, playerParts) ->
            mediaLibraryRepository.upsertEpisodes(
                exportTask.vid,
                code,
                playerParts.map { EpisodeSnapshot(it.episodeNum, it.episodeName) },
                replaceAll = false,
            )
        }
        // All writes run before results are checked, so a failed detail write does not stop the
        // play source or episode writes.
        val failures = (episodeResults + videoResult + playSourceResult).filterIsInstance<Either.Left<*>>()
        failures.forEach {
            logger.w { "媒体库回填 vid=${exportTask.vid} 写入失败: ${it.value}" }
        }
        return failures.isEmpty()
    }

    // 清空摆渡表;失败只记日志,下次启动再试。
    private suspend fun clearExport(reason: String) = Either.catch {
        downloadDao.clearMediaSnapshotExport()
        Unit
    }.fold(
        ifRight = { logger.d { "媒体快照摆渡表已清空($reason)" } },
        ifLeft = { logger.w(it) { "清理媒体快照摆渡表失败($reason),下次启动重试" } },
    )
}
