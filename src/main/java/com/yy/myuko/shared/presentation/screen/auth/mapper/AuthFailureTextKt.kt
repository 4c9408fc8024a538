@file:JvmName("AuthFailureTextKt")

package com.yy.myuko.shared.presentation.screen.auth.mapper

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.presentation.toast.ToastMessage

private val HTTP_SERVER_ERROR_CODES = 500..599

// body 含中文「未授权」时视为未授权响应。
private fun isUnauthorized(http: GenericError.Network.Http) = http.body?.contains("未授权") == true

/**
 * 把鉴权/认证链路的 [GenericError] 映射为 toast 文案。
 *
 * - 401 → `登录已过期，请重新登录`（verbatim=true）
 * - 其余非 5xx 且 body 不含「未授权」的 Http 错误 → 服务端原因（兜底 `操作失败，请稍后再试`），verbatim=true
 * - 其余 → `verbatim=false`，message 原值
 */
fun GenericError.toAuthFailureText(): AuthFailureText = when {
    // Checked first because a 401 also satisfies the next branch, so moving it down would show the
    // server reason instead.
    this is GenericError.Network.Http && code == 401 ->
        AuthFailureText("登录已过期，请重新登录", verbatim = true)
    // 5xx codes and bodies containing 「未授权」 fall through to the raw message.
    this is GenericError.Network.Http && code !in HTTP_SERVER_ERROR_CODES && !isUnauthorized(this) ->
        AuthFailureText(ToastMessage.mapServerReason(body, "操作失败，请稍后再试"), verbatim = true)
    else -> AuthFailureText(message, verbatim = false)
}
