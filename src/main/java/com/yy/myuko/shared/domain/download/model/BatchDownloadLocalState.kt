/*
 * Snapshot of a download task's status, optional error text and byte count.
 */
package com.yy.myuko.shared.domain.download.model

data class BatchDownloadLocalState(
    val status: BatchDownloadTaskStatus,
    val errorMessage: String?,
    val downloadedBytes: Long,
)
