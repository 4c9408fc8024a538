/*
 * Implements the batch starter on top of the single-episode start use case and the local part
 * table. enqueueWaiting and start both write the part and then look it up again to return its id,
 * so a part that cannot be found afterwards becomes a failure. awaitOutcome watches that part
 * until it settles, and terminate and the byte backfill go through the task terminator and its
 * DAO.
 */
package com.yy.myuko.shared.domain.download.usecase

import arrow.core.Either
import arrow.core.flatMap
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VideoCacheLookup
import com.yy.myuko.business.videodownload.task.VideoPartStatus
import com.yy.myuko.shared.domain.download.BatchDownloadTaskStarter
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadCredential
import com.yy.myuko.shared.domain.download.model.BatchDownloadLocalState
import com.yy.myuko.shared.domain.download.model.BatchDownloadSession
import com.yy.myuko.shared.domain.download.model.BatchDownloadTask
import com.yy.myuko.shared.domain.download.model.BatchDownloadTaskStatus
import com.yy.myuko.shared.domain.download.model.DownloadResolveResult
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock

/**
 * [BatchDownloadTaskStarter] over [StartEpisodeDownloadUseCase] and the download database: parts are
 * found again by video, episode, quality and player.
 */
internal class DefaultBatchDownloadTaskStarter(
    private val startEpisodeDownload: StartEpisodeDownloadUseCase,
    private val videoDownloadManager: VideoDownloadManager,
    private val videoCacheLookup: VideoCacheLookup,
    private val taskTerminator: BatchDownloadTaskTerminator,
) : BatchDownloadTaskStarter {

    /**
     * Registers a part with no address yet. The episode number serves as both the episode id, as
     * text, and the index.
     */
    override suspend fun enqueueWaiting(session: BatchDownloadSession, task: BatchDownloadTask): Either<DownloadError, Long> =
        startEpisodeDownload.enqueueWaitingDownload(
            vid = session.videoId,
            seriesId = session.playerCode,
            episodeId = task.episodeNum.toString(),
            index = task.episodeNum,
            episodeName = task.episodeName,
            quality = task.quality(),
        ).flatMap { findPartId(session, task) }

    /**
     * The resolve result is built straight from the credential, so its client-parse flag is passed
     * on as it is.
     */
    override suspend fun start(
        session: BatchDownloadSession,
        task: BatchDownloadTask,
        credential: BatchDownloadCredential,
    ): Either<DownloadError, Long> =
        startEpisodeDownload.startResolvedDownload(
            vid = session.videoId,
            seriesId = session.playerCode,
            episodeId = task.episodeNum.toString(),
            index = task.episodeNum,
            episodeName = task.episodeName,
            quality = task.quality(),
            resolveResult = DownloadResolveResult(
                downloadUrl = credential.downloadUrl,
                headers = credential.headers,
                isClientParse = credential.isClientParse,
                luaScript = credential.luaScript,
                originalUrl = credential.originalUrl,
            ),
        ).flatMap { findPartId(session, task) }

    /**
     * Suspends on the video's parts flow and returns the first state that is not null. A part
     * missing from the list maps to CANCELLED with zero bytes. COMPLETED, FAILED and PAUSED copy
     * the part's error message and downloaded bytes. Any other status maps to null and keeps the
     * wait going.
     */
    override suspend fun awaitOutcome(videoId: Long, partId: Long): BatchDownloadLocalState =
        videoCacheLookup.observePartsByVideo(videoId)
            .map { parts -> parts.firstOrNull { it.id == partId } }
            .map { part ->
                when (part?.status) {
                    // A part deleted from the cache page ends its task as cancelled.
                    null -> BatchDownloadLocalState(BatchDownloadTaskStatus.CANCELLED, null, 0L)
                    VideoPartStatus.COMPLETED.name -> BatchDownloadLocalState(BatchDownloadTaskStatus.COMPLETED, part.errorMessage, part.downloadedBytes)
                    VideoPartStatus.FAILED.name -> BatchDownloadLocalState(BatchDownloadTaskStatus.FAILED, part.errorMessage, part.downloadedBytes)
                    VideoPartStatus.PAUSED.name -> BatchDownloadLocalState(BatchDownloadTaskStatus.PAUSED, part.errorMessage, part.downloadedBytes)
                    else -> null
                }
            }
            .first { it != null }!!

    override suspend fun terminate(partId: Long, reason: String) {
        taskTerminator(partId, reason)
    }

    override suspend fun backfillMissingTotalBytes() {
        val dao = taskTerminator.downloadDao
        val now = Clock.System.now().toEpochMilliseconds()
        // Picks completed parts with a total of zero or less but some bytes downloaded. For
        // example, a part with total 0 and 5,000,000 downloaded is rewritten with progress 1 and
        // both counts at 5,000,000.
        val missing = dao.listCompletedParts().filter { it.totalBytes <= 0L && it.downloadedBytes > 0L }
        missing.forEach { part ->
            dao.updateProgress(part.id, 1f, part.downloadedBytes, part.downloadedBytes, part.hlsSegmentIndex, now)
        }
        // Each affected video's task size is then recomputed once, as the sum of downloaded bytes
        // over all of its parts, repaired or not.
        missing.map { it.vid }.distinct().forEach { vid ->
            dao.updateTaskSize(vid, dao.getPartsForTask(vid).sumOf { it.downloadedBytes })
        }
    }

    /**
     * Matches on video, episode, quality code and player code; no match becomes
     * StartDownloadFailed naming the episode.
     */
    private suspend fun findPartId(session: BatchDownloadSession, task: BatchDownloadTask): Either<DownloadError, Long> {
        val part = videoCacheLookup.findPart(session.videoId, task.episodeNum, task.qualityCode, session.playerCode)
        return part?.let { Either.Right(it.id) }
            ?: Either.Left(DownloadError.StartDownloadFailed("part not found ep=${task.episodeNum}"))
    }

    /**
     * A blank label falls back to the code, so code "hd" with an empty label gives
     * VideoQuality("hd", "hd").
     */
    private fun BatchDownloadTask.quality(): VideoQuality = VideoQuality(qualityCode, qualityLabel.ifBlank { qualityCode })
}
