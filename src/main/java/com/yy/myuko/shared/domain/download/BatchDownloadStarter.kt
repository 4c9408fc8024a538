package com.yy.myuko.shared.domain.download

import arrow.core.Either
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartReceipt
import kotlinx.coroutines.flow.Flow

/**
 * Download owner key for a logged-in user with a non-blank id; null otherwise.
 */
fun LoginState.downloadOwnerKeyOrNull(): String? =
    when (this) {
        is LoginState.LoggedIn -> userId?.takeIf { it.isNotBlank() }?.let { "logged-in:$it" }
        // LoggedOut / Unknown → no owner.
        LoginState.LoggedOut, LoginState.Unknown -> null
    }

/** 选集页提交批量下载：同步拿回执，异步结果经 [submissions] 送回，页面处理后确认。 */
interface BatchDownloadStarter {
    /** 尚未确认的异步提交结果（包括冷启动后恢复出来的）。 */
    val submissions: Flow<BatchDownloadSubmission>

    suspend fun start(request: BatchDownloadRequest): Either<DownloadError, BatchDownloadStartReceipt>

    /** 页面已处理该提交；只删除属于 [ownerKey] 的记录。 */
    fun acknowledgeSubmission(submissionId: String, ownerKey: String)
}
