/*
 * Local store for batch download sessions and for submission records not yet handed on; callers
 * read whole lists, save or remove entries, and change one session in place through update.
 */
package com.yy.myuko.shared.domain.download

import com.yy.myuko.shared.domain.download.model.BatchDownloadSession

/** 批量下载会话与待提交记录的本地存储。 */
interface BatchDownloadSessionStore {
    fun sessions(): List<BatchDownloadSession>

    fun pendingSubmissions(): List<BatchDownloadSubmissionRecord>

    fun saveSubmission(submission: BatchDownloadSubmissionRecord)

    fun removeSubmission(submissionId: String, ownerKey: String)

    fun save(session: BatchDownloadSession)

    /** 原子更新；会话不存在时不调用 [transform]，返回 null。 */
    fun update(sessionId: String, transform: (BatchDownloadSession) -> BatchDownloadSession): BatchDownloadSession?

    fun remove(sessionId: String)
}
