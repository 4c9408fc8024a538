/*
 * Maps domain and video errors onto DownloadError so download callers handle one error type. The
 * Unauthorized and Http branches must stay above the general Network branch, because when takes
 * the first matching case.
 */
package com.yy.myuko.shared.domain.download.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.video.error.VideoError

/** 通用域错误到下载错误的映射：未登录、需会员、配额用尽单列，其余网络错误带原因，别的走通用错误。 */
fun DomainError.toDownloadError(): DownloadError =
    when (this) {
        is DomainError.Network.Unauthorized -> DownloadError.UserNotLoggedIn
        is DomainError.Network.Http -> when (code) {
            // An HTTP 401 is treated like the unauthorized case above: the user must log in.
            401 -> DownloadError.UserNotLoggedIn
            403 -> DownloadError.VipRequired
            // A 429 is read as the daily download quota being used up; any other status code falls
            // to the generic error.
            429 -> DownloadError.QuotaExhausted
            else -> DownloadError.Generic(toGenericError())
        }
        is DomainError.Network -> DownloadError.NetworkFailed("网络请求失败")
        else -> DownloadError.Generic(toGenericError())
    }

/** 下载前取视频详情失败时的映射：会员专属单列，视频或播放源不存在算源不可用。 */
fun VideoError.toDownloadError(): DownloadError =
    when (this) {
        is VideoError.Generic -> DownloadError.Generic(error)
        is VideoError.VipOnly -> DownloadError.VipRequired
        is VideoError.VideoNotFound, VideoError.NoAvailablePlayers -> DownloadError.SourceUnavailable
        is VideoError.LoadFailed -> DownloadError.StartDownloadFailed(message)
    }
