/*
 * Retries a failed part. It first tries a free retry through batch control, and only when that
 * returns false does it resume the part at its stored address.
 */
package com.yy.myuko.shared.domain.download.usecase

import arrow.core.Either
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.shared.domain.download.BatchDownloadControl
import com.yy.myuko.shared.domain.download.error.DownloadError

/**
 * 失败分片重试：批量分片先免费重取凭证；不是批量分片或重取不成时，按原地址重新下载。
 */
class RetryFailedDownloadUseCase(
    private val batchDownloadControl: BatchDownloadControl,
    private val videoDownloadManager: VideoDownloadManager,
) {
    /** 免扣费重试（只对已领过凭证的批量分片）；没能重试时为 false。 */
    suspend fun retryWithoutCharge(partId: Long): Boolean = batchDownloadControl.retryClaimedBatchPart(partId)

    suspend operator fun invoke(partId: Long): Either<DownloadError, Unit> =
        if (retryWithoutCharge(partId) || videoDownloadManager.resume(partId)) {
            Either.Right(Unit)
        } else {
            Either.Left(DownloadError.RetryFailed)
        }
}
