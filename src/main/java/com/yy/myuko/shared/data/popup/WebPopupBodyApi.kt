/*
 * Contract for fetching one popup body. For example, an HTTP 404 maps to Unavailable(404), which
 * WebPopupBodies then records so that version is not requested again.
 */
package com.yy.myuko.shared.data.popup

import com.yy.myuko.business.base.error.DomainError

/** 按弹窗 id 与内容版本拉一次正文。 */
interface WebPopupBodyApi {
    suspend fun fetch(popupId: String, contentVersion: Int): WebPopupBodyResult
}

/** 错误 → 结果：429 为频控，其余 HTTP 错误为正文不可用（带码），传输类失败为 Failed。 */
internal fun toBodyResult(error: DomainError): WebPopupBodyResult = when (error) {
    is DomainError.Network.Http ->
        if (error.code == 429) WebPopupBodyResult.RateLimited else WebPopupBodyResult.Unavailable(error.code)
    else -> WebPopupBodyResult.Failed(why = "rdic_${error::class.simpleName}")
}
