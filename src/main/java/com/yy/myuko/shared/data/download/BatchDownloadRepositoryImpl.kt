package com.yy.myuko.shared.data.download

import arrow.core.Either
import com.yy.myuko.shared.data.download.api.DownloadApi
import com.yy.myuko.shared.data.download.mapper.reportedLimitOrNull
import com.yy.myuko.shared.data.download.mapper.toDomain
import com.yy.myuko.shared.domain.download.BatchDownloadRepository
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.error.toDownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadCredential
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchOrder

/** [BatchDownloadRepository] over [DownloadApi]. */
class BatchDownloadRepositoryImpl(private val api: DownloadApi) : BatchDownloadRepository {
    /**
     * The request is flattened: quality is sent by its code, episodes by their episodeNum, and
     * submissionKind by its enum name. Renaming an enum constant therefore changes what the server
     * receives.
     */
    override suspend fun createBatchOrder(request: BatchDownloadRequest): Either<DownloadError, BatchOrder> =
        api.batchOrder(
            videoId = request.videoId,
            code = request.playerCode,
            quality = request.quality.code,
            episodeNums = request.episodes.map { it.episodeNum },
            submissionKind = request.submissionKind.name,
        ).map { it.toDomain() }.mapLeft { it.toDownloadError() }

    /**
     * Per DownloadApi, the credential takes a concurrency slot; releaseCredential with the same
     * batch and episode hands it back.
     */
    override suspend fun claimCredential(batchId: String, episodeNum: Int): Either<DownloadError, BatchDownloadCredential> =
        api.batchCredential(batchId, episodeNum).map { it.toDomain() }.mapLeft { it.toDownloadError() }

    /**
     * The success value is only the concurrency limit the server reports, or null when
     * reportedLimitOrNull finds none.
     */
    override suspend fun releaseCredential(batchId: String, episodeNum: Int): Either<DownloadError, Int?> =
        api.releaseBatchCredential(batchId, episodeNum).map { it.concurrency.reportedLimitOrNull() }.mapLeft { it.toDownloadError() }
}
