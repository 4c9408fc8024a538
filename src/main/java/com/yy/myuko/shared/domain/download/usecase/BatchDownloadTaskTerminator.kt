/*
 * Terminates one download part: it pauses the part through the manager, writes FAILED with the
 * reason, and reads the record back to check the write. A missing part, or one already failed with
 * the same reason, returns early.
 */
package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.shared.domain.download.downloadTraceLogger
import kotlinx.datetime.Clock

internal class BatchDownloadTaskTerminator(
    private val videoDownloadManager: VideoDownloadManager,
    internal val downloadDao: VideoDownloadDao,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    suspend operator fun invoke(partId: Long, reason: String) {
        val current = downloadDao.getPart(partId) ?: return
        // A repeat call with the same reason is a no-op.
        if (current.status == "FAILED" && current.errorMessage == reason) return
        downloadTraceLogger.w {
            "batchTerminate partId=$partId prevStatus=${current.status} reason=$reason"
        }
        // pause 之后重新读取分集，再写入本次的失败原因并校验已落库
        videoDownloadManager.pause(partId)
        // Stops if the part vanished during the pause.
        downloadDao.getPart(partId) ?: return
        downloadDao.updateFailure(partId, errorMessage = reason, updatedAt = nowMillis())
        val persisted = downloadDao.getPart(partId)
        // Throws IllegalStateException if the read-back differs.
        check(persisted?.status == "FAILED" && persisted.errorMessage == reason) {
            "Failed to persist expired batch part: $partId"
        }
    }
}
