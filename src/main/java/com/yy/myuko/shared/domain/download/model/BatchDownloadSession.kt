/*
 * Describes one batch download of a single video at one quality, with its owner, its episode tasks
 * and any pending request or start result.
 */
package com.yy.myuko.shared.domain.download.model

/**
 * By default there is no batch id, the expiry is zero and one download runs at a time.
 */
data class BatchDownloadSession(
    val sessionId: String,
    val ownerKey: String,
    val requestId: String,
    val videoId: Long,
    val playerCode: String,
    val playerName: String,
    val qualityCode: String,
    val qualityLabel: String = "",
    val submissionKind: DownloadSubmissionKind = DownloadSubmissionKind.BATCH,
    val batchId: String? = null,
    val expireAtEpochSeconds: Long = 0L,
    val concurrencyLimit: Int = 1,
    val tasks: List<BatchDownloadTask>,
    val pendingSubmissionRequest: BatchDownloadRequest? = null,
    val pendingStartResult: BatchDownloadStartResult? = null
)
