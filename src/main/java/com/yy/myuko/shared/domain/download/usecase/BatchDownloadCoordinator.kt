package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.videodownload.SourceAuthRejectedException
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadCredential
import com.yy.myuko.shared.domain.download.model.BatchDownloadEpisode
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadSession
import com.yy.myuko.shared.domain.download.model.BatchDownloadTask
import com.yy.myuko.shared.domain.download.model.BatchDownloadTaskStatus
import com.yy.myuko.shared.domain.playback.model.VideoQuality

private val SERVER_ERROR_CODES = 500..599

// 分集任务显示的清晰度文字：优先用下载记录的标签，清晰度一致时沿用会话里的标签
fun batchTaskQualityLabel(quality: VideoQuality?, pending: BatchDownloadSession): String = when {
    // A quality whose code differs from the session's, with no record label, yields an empty
    // string.
    quality == null -> pending.qualityLabel
    downloadRecordLabel(quality) != null -> downloadRecordLabel(quality) ?: ""
    quality.code.equals(pending.qualityCode, ignoreCase = true) -> pending.qualityLabel
    else -> ""
}

internal fun BatchDownloadTask.canSchedule(): Boolean {
    return status == BatchDownloadTaskStatus.WAITING || status == BatchDownloadTaskStatus.WAITING_RETRY
}

// 取两种过期时间里较早的那个（毫秒），都没有时返回 null
internal fun BatchDownloadCredential.expiryDeadlineMillis(nowMillis: Long): Long? {
    // A non-positive expiresInSeconds means no relative expiry. Long.MAX_VALUE stands for "none"
    // so minOf ignores it. With now=1_000_000 and expiresIn=300, this gives 1_300_000.
    val expiresInDeadline = if (expiresInSeconds > 0) nowMillis + expiresInSeconds * 1000L else Long.MAX_VALUE
    val credentialDeadline = credentialExpireAtEpochSeconds.takeIf { it > 0L }?.let { it * 1000L } ?: Long.MAX_VALUE
    // If neither deadline is set, only the sentinel remains and null is returned.
    return minOf(expiresInDeadline, credentialDeadline).takeIf { it != Long.MAX_VALUE }
}

internal fun BatchDownloadTask.expiryKeepReason(): ExpiryKeepReason? {
    // Tasks without a partId never get a keep reason. PAUSED takes precedence over a claimed
    // credential.
    if (partId == null) return null
    if (status == BatchDownloadTaskStatus.PAUSED) return ExpiryKeepReason.PAUSED
    if (credentialClaimed) return ExpiryKeepReason.CLAIMED
    return null
}

fun isCredentialExpiryFailure(message: String?): Boolean {
    return SourceAuthRejectedException.isAuthRejectedFailure(message)
}

internal fun BatchDownloadSession.isExpiredAt(nowMillis: Long): Boolean {
    // Sessions without a batchId never expire. Expiry is stored in seconds, and reaching it
    // exactly counts as expired.
    return batchId != null && expireAtEpochSeconds * 1000L <= nowMillis
}

internal fun BatchDownloadTaskStatus.isFinishedAndRemovable(): Boolean {
    return this == BatchDownloadTaskStatus.COMPLETED || this == BatchDownloadTaskStatus.CANCELLED
}

internal fun isRecoverableOrderFailure(error: DownloadError): Boolean {
    return error is DownloadError.NetworkFailed || error == DownloadError.DuplicateSubmit
}

internal fun BatchDownloadTaskStatus.isTerminal(): Boolean {
    return this == BatchDownloadTaskStatus.COMPLETED ||
        this == BatchDownloadTaskStatus.FAILED ||
        this == BatchDownloadTaskStatus.CANCELLED
}

// 网络类的暂时性失败（5xx、408、429、断网、超时、DNS）可以等待后再取凭证
internal fun isTransientCredentialFailure(error: DownloadError): Boolean {
    // Only a Generic error wrapping a Network error can be transient.
    val network = ((error as? DownloadError.Generic)?.error as? GenericError.Network) ?: return false
    return when (network) {
        is GenericError.Network.Http -> network.code in SERVER_ERROR_CODES || network.code == 408 || network.code == 429
        is GenericError.Network.NoConnection,
        GenericError.Network.Timeout,
        GenericError.Network.DNS -> true
        // This when is exhaustive, so a new Network subtype must be classified here to compile.
        GenericError.Network.Unauthorized,
        GenericError.Network.SSL -> false
    }
}

// 在过期前 5 秒刷新，最短 1 秒；没有过期时间时 60 秒后再刷新
fun BatchDownloadCredential.refreshDelayMillis(nowMillis: Long): Long {
    val deadline = expiryDeadlineMillis(nowMillis) ?: return 60_000L
    // A deadline 30 s away gives a 25 s delay. A deadline 3 s away, or already past, is floored to
    // 1 s.
    return (deadline - nowMillis - 5_000L).coerceAtLeast(1_000L)
}

internal fun BatchDownloadCredential.reportedLimitOrNull(): Int? {
    // The limit is used only when flagged as reported and at least 1. Zero or negative gives null.
    return concurrencyLimit.takeIf { concurrencyLimitReported && it >= 1 }
}

internal fun BatchDownloadSession.toRequest(): BatchDownloadRequest {
    return toRequest(qualityCode, qualityLabel)
}

internal fun BatchDownloadSession.traceSummary(): String {
    val taskSummaries = tasks.map { task ->
        "${task.episodeNum}:${task.status}:part=${task.partId}"
    }
    return "session=$sessionId batch=$batchId limit=$concurrencyLimit tasks=$taskSummaries"
}

internal fun BatchDownloadSession.updateTask(
    episodeNum: Int,
    transform: (BatchDownloadTask) -> BatchDownloadTask,
): BatchDownloadSession {
    // Every task with a matching episodeNum is transformed. With no match, the copy equals the
    // original.
    return copy(
        tasks = tasks.map { task -> if (task.episodeNum == episodeNum) transform(task) else task },
    )
}

internal fun BatchDownloadSession.toRequest(
    qualityCode: String,
    qualityLabel: String = "",
): BatchDownloadRequest {
    return BatchDownloadRequest(
        videoId = videoId,
        playerCode = playerCode,
        playerName = playerName,
        quality = VideoQuality(qualityCode, qualityLabel.ifBlank { qualityCode }),
        episodes = tasks.map { task ->
            BatchDownloadEpisode(
                episodeNum = task.episodeNum,
                episodeName = task.episodeName,
            )
        },
        submissionKind = submissionKind,
    )
}

/** Why an expiring batch keeps a task's download part. */
internal enum class ExpiryKeepReason { PAUSED, CLAIMED }

/** The label a download record stores for [quality]: its own display name, or null when it only repeats the code. */
fun downloadRecordLabel(quality: VideoQuality): String? =
    quality.label.trim().takeIf { it.isNotEmpty() && !it.equals(quality.code, ignoreCase = true) }
