/*
 * Maps generic DomainError values into danmaku errors for loading, sending, coin checks and
 * reporting. The send and report mappers test specific HTTP codes and network kinds first, then
 * fall back to toDanmakuError for anything unmatched. The coin-check mapper has its own fallback
 * and passes HTTP descriptions through toDanmakuCoinCheckUserMessage, so transport-style or mostly
 * Latin text becomes a fixed fallback message.
 */
package com.yy.myuko.shared.domain.danmaku.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.toGenericError

/** 通用域错误到弹幕错误的映射 */
fun DomainError.toDanmakuError(): DanmakuError =
    when (this) {
        is DomainError.Network.Unauthorized -> DanmakuError.UserNotLoggedIn
        is DomainError.Network.Http -> when (this.code) {
            401 -> DanmakuError.UserNotLoggedIn
            // The retry delay is fixed at 60 seconds, so the message always reads "请60秒后再试".
            429 -> DanmakuError.RateLimited(retryAfterSeconds = 60)
            else -> DanmakuError.Generic(this.toGenericError())
        }
        is DomainError.Network -> DanmakuError.LoadFailed("网络请求失败")
        is DomainError.Persistence -> DanmakuError.ConfigSaveFailed("本地存储异常")
        DomainError.Serialization -> DanmakuError.LoadFailed("数据解析失败")
        else -> DanmakuError.Generic(this.toGenericError())
    }

/** 发送弹幕的错误映射 */
fun DomainError.toDanmakuSendError(): DanmakuError = when {
    // 4210 金币不足
    this is DomainError.Network.Http && code == 4210 ->
        DanmakuError.CoinInsufficient(description.ifBlank { "金币不足，可前往任务中心获取" })
    // 4316/4317 皮肤不可用
    this is DomainError.Network.Http && (code == 4316 || code == 4317) ->
        DanmakuError.SkinNotAllowed("$code")
    else -> toDanmakuError()
}

/** 金币检查错误映射，保证登录失效不会退化为普通弹幕失败。 */
fun DomainError.toDanmakuCoinCheckError(): DanmakuCoinCheckError = when {
    this is DomainError.Network.Unauthorized -> DanmakuCoinCheckError.UserNotLoggedIn
    this is DomainError.Network.Http && code == 401 -> DanmakuCoinCheckError.UserNotLoggedIn
    // 5xx responses pass the raw description through as the message, unlike lower codes, which are
    // cleaned up in the next branch.
    this is DomainError.Network.Http && code >= 500 ->
        DanmakuCoinCheckError.Unavailable(description)
    // Other HTTP codes keep the raw description in detail, while reason holds the cleaned-up user
    // message.
    this is DomainError.Network.Http ->
        DanmakuCoinCheckError.Failed(
            reason = description.toDanmakuCoinCheckUserMessage(),
            detail = description,
        )
    // Non-HTTP network errors use the default Unavailable text.
    this is DomainError.Network -> DanmakuCoinCheckError.Unavailable()
    this is DomainError.Serialization -> DanmakuCoinCheckError.Unavailable()
    else -> DanmakuCoinCheckError.Failed()
}

/** 空描述、传输层描述或以拉丁字母为主的描述均换成兜底文案。 */
fun String.toDanmakuCoinCheckUserMessage(): String {
    val normalized = trim()
    if (normalized.isEmpty()) return "弹幕暂时发不了，请稍后再试"

    // For example, "GET http 503" matches the pattern, and "Service busy" has 11 letters out of 12
    // characters, more than 12/2 = 6. Both get the fallback, while Chinese text keeps its trimmed
    // form.
    val looksLikeTransportDescription =
        normalized.matches(rdicTransportDescriptionPattern) ||
            normalized.count { ch -> ch in 'a'..'z' || ch in 'A'..'Z' } > normalized.length / 2
    return if (looksLikeTransportDescription) {
        "弹幕暂时发不了，请稍后再试"
    } else {
        normalized
    }
}

/**
 * This matches one non-space token, the word http, then a number.
 */
private val rdicTransportDescriptionPattern = Regex("^\\S+ http \\d+$")

/** 举报错误映射 */
fun DomainError.toDanmakuReportError(): DanmakuError = when {
    this is DomainError.Network.Unauthorized -> DanmakuError.UserNotLoggedIn
    this is DomainError.Network.Http && code == 401 -> DanmakuError.UserNotLoggedIn
    this is DomainError.Network.Http && code == 429 -> DanmakuError.RateLimited(retryAfterSeconds = 60)
    // Any remaining HTTP code, including 5xx, keeps its code and raw server description.
    this is DomainError.Network.Http -> DanmakuError.ReportRejected(code, description)
    // Each network kind becomes a short tag that appears after "举报网络失败：" in the message.
    this is DomainError.Network.Timeout -> DanmakuError.ReportNetworkUnavailable("timeout")
    this is DomainError.Network.NoConnection -> DanmakuError.ReportNetworkUnavailable("no_connection")
    this is DomainError.Network.DNS -> DanmakuError.ReportNetworkUnavailable("dns")
    this is DomainError.Network.SSL -> DanmakuError.ReportNetworkUnavailable("ssl")
    this is DomainError.Serialization -> DanmakuError.ReportResponseUnreadable
    else -> this.toDanmakuError()
}
