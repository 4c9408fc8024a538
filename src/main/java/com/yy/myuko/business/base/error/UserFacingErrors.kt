@file:JvmName("GenericErrorKt")

package com.yy.myuko.business.base.error

import arrow.core.Either
import com.yy.myuko.business.base.rdic.isServerBusinessCode

/** Hears every mapped user-facing error (diagnostics correlate them with shown failures). */
object UserFacingErrors {
    @Volatile
    var listener: ((DomainError, GenericError) -> Unit)? = null
}

/** Maps a data-layer error to its user-facing form and tells [UserFacingErrors] about it. */
fun DomainError.toGenericError(): GenericError {
    val generic = when (this) {
        is DomainError.Network.NoConnection -> GenericError.Network.NoConnection
        is DomainError.Network.Timeout -> GenericError.Network.Timeout
        is DomainError.Network.DNS -> GenericError.Network.DNS
        is DomainError.Network.SSL -> GenericError.Network.SSL
        is DomainError.Network.Http -> GenericError.Network.Http(code, description, isServerBusinessCode(this))
        DomainError.Network.Unauthorized -> GenericError.Network.Unauthorized
        is DomainError.Security.Initialization -> GenericError.Security.Initialization
        is DomainError.Security.Validation -> GenericError.Security.Validation
        is DomainError.Security.Encryption -> GenericError.Security.Encryption
        is DomainError.Persistence -> GenericError.Persistence
        DomainError.Serialization -> GenericError.Serialization
        is DomainError.Unknown -> GenericError.Unknown
    }
    UserFacingErrors.listener?.invoke(this, generic)
    return generic
}

fun <T> Either<DomainError, T>.mapLeftGenericError(): Either<GenericError, T> = mapLeft { it.toGenericError() }

/** A 429 or a 5xx that the transport (not the service's business logic) answered. */
fun GenericError.isServiceBusy(): Boolean =
    this is GenericError.Network.Http && !serverBusinessCode && (code == 429 || code in 500..599)

/** The text a failed load shows. */
fun GenericError.friendlyLoadErrorMessage(): String = when {
    this is GenericError.Network.NoConnection || this == GenericError.Network.DNS -> "无法连接至异次元世界~"
    this == GenericError.Network.Timeout -> "网络不太稳定，请稍后再试"
    this == GenericError.Network.Unauthorized -> "登录已过期，请重新登录"
    isServiceBusy() -> "服务繁忙，请稍后重试"
    else -> "加载失败，请点击刷新重试"
}

@JvmName("friendlyLoadErrorMessageOf")
fun friendlyLoadErrorMessage(error: GenericError): String = error.friendlyLoadErrorMessage()

/** An HTTP status line or transport description ("HTTP 404", "HTTP/1.1 500", "GET http 500"). */
fun String.isTechnicalHttpText(): Boolean = TECHNICAL_HTTP_TEXT.containsMatchIn(this)

@JvmName("isTechnicalHttpTextOf")
fun isTechnicalHttpText(text: String): Boolean = text.isTechnicalHttpText()

private val TECHNICAL_HTTP_TEXT = Regex("(?i)\\bhttps?(/\\d(\\.\\d)?)?\\s*\\d{3}\\b")
