/*
 * Models every download-domain failure as one closed set, so a `when` over DownloadError can cover
 * all cases without an else branch. Each case fixes its user-facing message when it is created.
 * Fixed failures are singleton objects. StorageInsufficient, InvalidDownloadUrl,
 * StartDownloadFailed and NetworkFailed carry extra data.
 */
package com.yy.myuko.shared.domain.download.error

import com.yy.myuko.business.base.error.GenericError

/**
 * 下载域错误。
 */
sealed interface DownloadError {
    /**
     * This is the text to show the user, and it is set once per instance.
     */
    val message: String

    /**
     * Callers can read required and available, but the message does not include either value.
     */
    data class StorageInsufficient(
        val required: Long,
        val available: Long,
    ) : DownloadError {
        override val message: String = "存储空间不足"
    }

    data object VipRequired : DownloadError {
        override val message: String = "该集需要VIP权限"
    }

    data object QuotaExhausted : DownloadError {
        override val message: String = "今日下载次数已用尽"
    }

    data object ConcurrencyExceeded : DownloadError {
        override val message: String = "同时下载数量已达上限，请稍后重试"
    }

    data object BatchNotFound : DownloadError {
        override val message: String = "批量下载任务不存在，请重新选择"
    }

    data object BatchExpired : DownloadError {
        override val message: String = "批量下载任务已过期，请重新选择"
    }

    data object BatchUnavailable : DownloadError {
        override val message: String = "批量下载暂未开放"
    }

    data object DuplicateSubmit : DownloadError {
        override val message: String = "请勿重复提交"
    }

    data object CredentialInvalid : DownloadError {
        override val message: String = "下载授权已失效，请重新选择"
    }

    data object UserNotLoggedIn : DownloadError {
        override val message: String = "请先登录"
    }

    data object SourceUnavailable : DownloadError {
        override val message: String = "当前播放源、剧集或清晰度已不可用，请重新选择后下载"
    }

    /**
     * The message is the same whatever detail holds, so detail is only available to code that
     * reads it directly.
     */
    data class InvalidDownloadUrl(
        val detail: String,
    ) : DownloadError {
        override val message: String = "这条线路暂时下不了，换个线路试试"
    }

    data object RetryFailed : DownloadError {
        override val message: String = "续传失败，请稍后重试"
    }

    /**
     * The reason is placed after the fixed prefix, so an empty reason leaves only the prefix and
     * its colon.
     */
    data class StartDownloadFailed(
        val reason: String,
    ) : DownloadError {
        override val message: String = "启动下载失败：$reason"
    }

    data class NetworkFailed(
        val reason: String,
    ) : DownloadError {
        override val message: String = "下载请求失败：$reason"
    }

    /**
     * Wraps a generic error and reuses its message unchanged.
     */
    data class Generic(val error: GenericError) : DownloadError {
        override val message: String = error.message
    }
}
