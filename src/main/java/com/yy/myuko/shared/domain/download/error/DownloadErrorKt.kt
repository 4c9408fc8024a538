package com.yy.myuko.shared.domain.download.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.toGenericError

/** 通用域错误到下载错误的映射：未登录、需会员、配额用尽单列，其余网络错误带原因，别的走通用错误。 */
fun DomainError.toDownloadError(): DownloadError =
    when (this) {
        is DomainError.Network.Unauthorized -> DownloadError.UserNotLoggedIn
        is DomainError.Network.Http -> when (code) {
            401 -> DownloadError.UserNotLoggedIn
            403 -> DownloadError.VipRequired
            429 -> DownloadError.QuotaExhausted
            else -> DownloadError.Generic(toGenericError())
        }
        is DomainError.Network -> DownloadError.NetworkFailed("网络请求失败")
        else -> DownloadError.Generic(toGenericError())
    }
