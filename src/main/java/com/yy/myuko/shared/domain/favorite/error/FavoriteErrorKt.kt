package com.yy.myuko.shared.domain.favorite.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.toGenericError

/**
 * [DomainError] → [FavoriteError] 映射。HTTP 错误统一卷进 [FavoriteError.Generic] 持有 GenericError，
 * 由 [toFriendlyMessage] 在 UI 侧转文案；未授权单独走 [FavoriteError.UserNotLoggedIn]。
 */
fun DomainError.toFavoriteError(): FavoriteError =
    when {
        // `when` takes the first match, so the narrower Unauthorized and Http cases must stay
        // above the general Network case.
        this is DomainError.Network.Unauthorized -> FavoriteError.UserNotLoggedIn
        this is DomainError.Network.Http -> FavoriteError.Generic(toGenericError())
        this is DomainError.Network -> FavoriteError.NetworkFailed("网络请求失败")
        this == DomainError.Serialization -> FavoriteError.NetworkFailed("数据解析失败")
        else -> FavoriteError.Generic(toGenericError())
    }

/**
 * 是否属于服务端的真实拒绝：
 * - 只有携带 HTTP 错误的 [FavoriteError.Generic] 才算拒绝；
 * - 例外：HTTP 404 且响应体以 "op not registered" 结尾时不算拒绝；
 * - 其它错误一律返回 false。
 */
fun FavoriteError.isServerRejection(): Boolean {
    // Anything that is not a Generic wrapping an HTTP error is never a rejection.
    val http = (this as? FavoriteError.Generic)?.error as? GenericError.Network.Http ?: return false
    // A null body counts as empty and is not exempt. So a 404 with no body returns true.
    if (http.code == 404 && (http.body ?: "").endsWith("op not registered")) {
        return false
    }
    return true
}

/**
 * 给 UI 用的用户文案：Generic 中的网络错误走通用的加载失败文案，
 * 断网导致的 NetworkFailed 改为友好文案，其余直接返回 [FavoriteError.message]。
 */
fun FavoriteError.toFriendlyMessage(): String =
    when {
        this is FavoriteError.Generic && error is GenericError.Network -> error.friendlyLoadErrorMessage()
        // 断网场景下的"友好文案"：业务层只给默认中文（见 toFavoriteError 内 NetworkFailed("网络请求失败")），
        // 在 UI 出口统一改成"无法连接至异次元世界~"。其它 NetworkFailed（"数据解析失败"等）保留原文。
        this is FavoriteError.NetworkFailed && reason == "网络请求失败" -> "无法连接至异次元世界~"
        else -> message
    }
