/*
 * Turns a DomainError raised while fetching the encryption public key into an EncryptKeyFailure.
 * toEncryptKeyFailure classifies the error with toEncryptKeyFailureKind and logs one error line
 * with the step, the kind code and encryptKeyDiagnostic's summary. It then wraps the error as a
 * GenericError. The summary holds the error category, the HTTP code where present and the cause's
 * type name, never exception messages.
 */
package com.yy.myuko.shared.domain.auth.error

import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError

/**
 * Tag shared by the log line that toEncryptKeyFailure writes.
 */
private val encryptKeyLogger = Logger.withTag("EncryptKey")

private fun diagnosticTypeName(e: Throwable?): String {
    // A null cause gives "no-cause", and so does an anonymous class, which has no simple name.
    return e?.let { it::class.simpleName } ?: "no-cause"
}

/**
 * 根因摘要，只含错误分类与异常类型名，不含 message。
 */

fun DomainError.encryptKeyDiagnostic(): String {
    // There is no else branch, so this compiles only while the branches cover every DomainError
    // subtype.
    return when (val e = this) {
        is DomainError.Network.NoConnection -> "Network.NoConnection(cause=${diagnosticTypeName(e.cause)})"
        is DomainError.Network.Timeout -> "Network.Timeout(cause=${diagnosticTypeName(e.cause)})"
        is DomainError.Network.DNS -> "Network.DNS(cause=${diagnosticTypeName(e.cause)})"
        is DomainError.Network.SSL -> "Network.SSL(cause=${diagnosticTypeName(e.cause)})"
        is DomainError.Network.Http -> "Network.Http(code=${e.code},cause=${diagnosticTypeName(e.cause)})"
        is DomainError.Network.Unauthorized -> "Network.Unauthorized(cause=no-cause)"
        is DomainError.Security.Initialization -> "Security.Initialization(cause=${diagnosticTypeName(e.cause)})"
        is DomainError.Security.Validation -> "Security.Validation(cause=${diagnosticTypeName(e.cause)})"
        is DomainError.Security.Encryption -> "Security.Encryption(cause=${diagnosticTypeName(e.cause)})"
        is DomainError.Persistence -> "Persistence(cause=${diagnosticTypeName(e.cause)})"
        // Matched by equality as a single value, not by a type check, and no cause is read.
        DomainError.Serialization -> "Serialization(cause=no-cause)"
        is DomainError.Unknown -> "Unknown(cause=${diagnosticTypeName(e.cause)})"
    }
}

/**
 * 把公钥拉取阶段的失败映射为 [EncryptKeyFailureKind]。
 */

fun DomainError.toEncryptKeyFailureKind(): EncryptKeyFailureKind {
    return when (val e = this) {
        is DomainError.Network.Unauthorized -> EncryptKeyFailureKind.Unauthorized
        is DomainError.Network.Timeout -> EncryptKeyFailureKind.Timeout
        is DomainError.Network.SSL -> EncryptKeyFailureKind.Ssl
        is DomainError.Network.DNS -> EncryptKeyFailureKind.Dns
        is DomainError.Network.NoConnection -> EncryptKeyFailureKind.Offline
        is DomainError.Network.Http -> {
            // A 401 is treated like Network.Unauthorized, and any other status, such as 404 or
            // 503, becomes Server.
            if (e.code == 401) EncryptKeyFailureKind.Unauthorized
            else EncryptKeyFailureKind.Server
        }

        is DomainError.Security.Initialization,
        is DomainError.Security.Validation,
        is DomainError.Security.Encryption -> EncryptKeyFailureKind.Encryption

        // Serialization maps to Parse, while Persistence and Unknown both fall to Unclassified.
        DomainError.Serialization -> EncryptKeyFailureKind.Parse
        is DomainError.Persistence,
        is DomainError.Unknown -> EncryptKeyFailureKind.Unclassified
    }
}

/**
 * 把 [DomainError] 转换为 [EncryptKeyFailure],并写入失败分类日志。
 *
 * @param step 失败发生的阶段标识
 */
fun DomainError.toEncryptKeyFailure(step: String): EncryptKeyFailure {
    // Classifying first makes the log line and the returned failure carry the same kind.
    val kind = this.toEncryptKeyFailureKind()
    // Every call logs at error level, and step only labels the entry.
    encryptKeyLogger.e { "getEncryptPublicKey failed step=$step kind=${kind.code} cause=${this.encryptKeyDiagnostic()}" }
    // The cause is the original error converted to GenericError, not the diagnostic string.
    return EncryptKeyFailure(kind = kind, cause = this.toGenericError())
}

/** 公钥拉取失败的分类；code 写日志，userMessage 给用户看。 */
enum class EncryptKeyFailureKind(val code: String, val userMessage: String) {
    /**
     * code fills the log's kind= field, and userMessage becomes LoginError.EncryptKeyUnavailable's
     * message.
     */
    Unauthorized("unauthorized", "登录状态已失效，请重新登录"),
    Timeout("timeout", "网络超时，请稍后重试"),
    Ssl("ssl", "安全连接失败，请检查网络后重试"),
    Dns("dns", "网络解析失败，请检查网络后重试"),
    Offline("offline", "网络未连接，请检查网络后重试"),
    Server("server", "服务暂不可用，请稍后重试"),
    Encryption("encryption", "加密初始化失败，请稍后重试"),
    Parse("parse", "数据解析失败，请稍后重试"),
    Unclassified("unclassified", "出错了，请稍后重试"),
}

/** 公钥拉取失败：分类与包装后的通用错误。 */
data class EncryptKeyFailure(
    val kind: EncryptKeyFailureKind,
    val cause: GenericError,
)
