/*
 * Routes pause, resume and delete for one part to the download manager, with a batch fallback when
 * a resume fails.
 */
package com.yy.myuko.shared.domain.download.usecase

import arrow.core.Either
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.shared.domain.cache.error.CacheError
import com.yy.myuko.shared.domain.download.BatchDownloadControl
import kotlinx.coroutines.CancellationException

/**
 * 单个下载分片的暂停、继续与删除。没有下载地址的分片（批量下载等凭证中）继续时交给批量下载重取凭证。
 */
class DownloadTaskController(
    private val batchDownloadControl: BatchDownloadControl,
    private val videoDownloadManager: VideoDownloadManager,
) {
    suspend fun pause(partId: Long) {
        videoDownloadManager.pause(partId)
    }

    suspend fun resume(partId: Long) {
        // The batch retry is asked only when the manager could not resume the part, and the part
        // is marked waiting only when that retry accepted it.
        if (!videoDownloadManager.resume(partId) && batchDownloadControl.retryClaimedBatchPart(partId)) {
            videoDownloadManager.markWaiting(partId)
        }
    }

    suspend fun delete(partId: Long): Either<CacheError, Unit> =
        try {
            videoDownloadManager.delete(partId)
            Either.Right(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Either.Left(CacheError.DeleteFailed(partId, e))
        }
}
