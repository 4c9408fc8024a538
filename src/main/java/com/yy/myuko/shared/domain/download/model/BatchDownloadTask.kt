/*
 * Describes one episode of a batch with its quality and download status.
 */
package com.yy.myuko.shared.domain.download.model

/**
 * A new task starts WAITING, with no part id, no claimed credential and zero refresh attempts.
 */
data class BatchDownloadTask(
    val episodeNum: Int,
    val episodeName: String,
    val qualityCode: String,
    val qualityLabel: String = "",
    val status: BatchDownloadTaskStatus = BatchDownloadTaskStatus.WAITING,
    val partId: Long? = null,
    val credentialClaimed: Boolean = false,
    val refreshAttempts: Int = 0,
    val danmakuCached: Boolean = false
)
