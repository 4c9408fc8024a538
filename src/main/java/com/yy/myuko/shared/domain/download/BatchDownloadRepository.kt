/*
 * Lists the server calls for batch downloads; each returns Either with DownloadError, so callers
 * receive a download-specific error without mapping.
 */
package com.yy.myuko.shared.domain.download

import arrow.core.Either
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadCredential
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchOrder

/** 批量下载的服务端：下单、按集取凭证、交还并发名额。 */
interface BatchDownloadRepository {
    /**
     * Places a batch order built from the request.
     */
    suspend fun createBatchOrder(request: BatchDownloadRequest): Either<DownloadError, BatchOrder>

    /**
     * Gets the credential for one episode of a batch; releaseCredential later takes the same
     * batchId and episode pair.
     */
    suspend fun claimCredential(batchId: String, episodeNum: Int): Either<DownloadError, BatchDownloadCredential>

    /** 交还名额；返回服务端报出的并发上限（未报出时为 null）。 */
    suspend fun releaseCredential(batchId: String, episodeNum: Int): Either<DownloadError, Int?>
}
