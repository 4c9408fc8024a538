/*
 * Models the final outcome of a batch download submission as a sealed type, so a when over it must
 * handle both success and failure.
 */
package com.yy.myuko.shared.domain.download

import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartResult

/**
 * Both variants share the id, owner key and request; Completed adds the start result and Failed
 * adds the DownloadError.
 */
sealed interface BatchDownloadSubmission {
    val submissionId: String
    val ownerKey: String
    val request: BatchDownloadRequest

    data class Completed(
        override val submissionId: String,
        override val ownerKey: String,
        override val request: BatchDownloadRequest,
        val result: BatchDownloadStartResult,
    ) : BatchDownloadSubmission

    data class Failed(
        override val submissionId: String,
        override val ownerKey: String,
        override val request: BatchDownloadRequest,
        val error: DownloadError,
    ) : BatchDownloadSubmission
}
