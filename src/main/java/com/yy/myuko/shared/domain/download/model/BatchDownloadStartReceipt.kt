/*
 * Pairs a submission id with the start result it produced.
 */
package com.yy.myuko.shared.domain.download.model

data class BatchDownloadStartReceipt(
    val submissionId: String,
    val result: BatchDownloadStartResult
)
