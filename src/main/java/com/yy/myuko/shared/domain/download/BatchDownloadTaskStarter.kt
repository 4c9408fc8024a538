package com.yy.myuko.shared.domain.download

import arrow.core.Either
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadCredential
import com.yy.myuko.shared.domain.download.model.BatchDownloadLocalState
import com.yy.myuko.shared.domain.download.model.BatchDownloadSession
import com.yy.myuko.shared.domain.download.model.BatchDownloadTask

/** 批量下载落到本地下载器的一侧：占位、带凭证开下、等待结果、终止分片。 */
interface BatchDownloadTaskStarter {
    /** 先登记一个等凭证的分片（缓存页显示为等待中）；返回分片 id。 */
    suspend fun enqueueWaiting(session: BatchDownloadSession, task: BatchDownloadTask): Either<DownloadError, Long>

    /** 用拿到的凭证开始（或换新地址重新开始）下载；返回分片 id。 */
    suspend fun start(
        session: BatchDownloadSession,
        task: BatchDownloadTask,
        credential: BatchDownloadCredential,
    ): Either<DownloadError, Long>

    /** 挂起到分片结束（完成、失败、暂停或被删除）。 */
    suspend fun awaitOutcome(videoId: Long, partId: Long): BatchDownloadLocalState

    /** 停下分片并以 [reason] 记为失败。 */
    suspend fun terminate(partId: Long, reason: String)

    /** 已完成却没有总字节数的分片，以已下字节数补上。 */
    suspend fun backfillMissingTotalBytes()
}
