/*
 * Stores a batch submission in flat form, with optional result and error fields, and maps it back
 * to the sealed BatchDownloadSubmission type.
 */
package com.yy.myuko.shared.domain.download

import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartResult

data class BatchDownloadSubmissionRecord(
    val submissionId: String,
    val ownerKey: String,
    val request: BatchDownloadRequest,
    val result: BatchDownloadStartResult? = null,
    val error: DownloadError? = null,
    val errorMessage: String? = null,
) {
    fun toSubmission(): BatchDownloadSubmission {
        // A non-null result wins, even when the error fields are also set.
        result?.let {
            return BatchDownloadSubmission.Completed(submissionId, ownerKey, request, it)
        }
        return BatchDownloadSubmission.Failed(
            submissionId = submissionId,
            ownerKey = ownerKey,
            request = request,
            error = error ?: DownloadError.StartDownloadFailed(errorMessage ?: "批量下载任务启动失败"),
        )
    }
}
