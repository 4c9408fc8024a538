/*
 * Small rules for batch retries: whether retrying an episode needs confirmation, the host of a
 * download URL for logs, the user message when a retry cause runs out, and how a source-refresh
 * failure maps to a DownloadError.
 */
package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.business.videodownload.InvalidDownloadUrlFailure
import com.yy.myuko.business.videodownload.UnrecoverableDownloadException
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadTaskStatus

/**
 * 点整批「重试」时，这个分集要不要让用户确认：
 *  1) 已过期 => [BatchRetryChargeDecision.EXPIRED_NEED_CONFIRM]
 *  2) 已收过费，或任务状态是 FAILED => [BatchRetryChargeDecision.RETRY_WITHOUT_CHARGE]
 *  3) 其余情况 => [BatchRetryChargeDecision.NEED_CONFIRM]
 */
internal fun batchRetryChargeDecision(
    taskStatus: BatchDownloadTaskStatus,
    alreadyCharged: Boolean,
    expired: Boolean,
): BatchRetryChargeDecision {
    // Expiry is checked first, so an expired episode needs confirmation even if it was already
    // charged.
    if (expired) return BatchRetryChargeDecision.EXPIRED_NEED_CONFIRM
    if (alreadyCharged) return BatchRetryChargeDecision.RETRY_WITHOUT_CHARGE
    if (taskStatus == BatchDownloadTaskStatus.FAILED) return BatchRetryChargeDecision.RETRY_WITHOUT_CHARGE
    return BatchRetryChargeDecision.NEED_CONFIRM
}

internal fun downloadUrlHostForLog(url: String): String {
    val clean = url.trim()
    // Input that does not look like an HTTP URL logs as "-".
    if (!InvalidDownloadUrlFailure.looksLikeHttpUrl(clean)) return "-"
    val authority = clean
        .substringAfter("://")
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('@')
    return authority.ifBlank { "-" }
}

/**
 * The when covers every cause, so a new cause must get a message here.
 */
internal fun retryExhaustedFailureMessage(cause: BatchRetryCause): String = when (cause) {
    BatchRetryCause.CREDENTIAL -> "网络或服务暂时不可用，网络恢复后将自动继续"
    BatchRetryCause.CONCURRENCY -> "同时下载数已满，稍后将自动继续"
    BatchRetryCause.SOURCE -> "下载地址暂时用不了，请稍后重试或换个线路"
}

internal fun sourceRefreshFailureToDownloadError(error: Throwable, url: String): DownloadError {
    // Only an unrecoverable error with an invalid-URL message becomes InvalidDownloadUrl; every
    // other failure maps to RetryFailed.
    if (error is UnrecoverableDownloadException && InvalidDownloadUrlFailure.isInvalidUrlMessage(error.message)) {
        return DownloadError.InvalidDownloadUrl(
            "problem=engineRefresh ${InvalidDownloadUrlFailure.describe(url)}",
        )
    }
    return DownloadError.RetryFailed
}

/** Whether retrying one episode of a batch needs the user's confirmation (see [batchRetryChargeDecision]). */
internal enum class BatchRetryChargeDecision { EXPIRED_NEED_CONFIRM, RETRY_WITHOUT_CHARGE, NEED_CONFIRM }

/** Which step ran out of retries. */
internal enum class BatchRetryCause { CREDENTIAL, CONCURRENCY, SOURCE }
