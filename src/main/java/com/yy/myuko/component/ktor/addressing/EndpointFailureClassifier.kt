/*
 * Sorts a Throwable into Connection, Protocol or Other by matching simple class names along its
 * cause chain. It also builds EndpointFailure values that pair that kind with a redacted message
 * capped at 256 UTF-8 bytes. Failures built from an HTTP status or hijack evidence are always
 * Protocol.
 */
package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.core.platform.LogRedact
import com.yy.myuko.feature.addressing.model.EndpointFailureKind

// 把一次失败的 Throwable 归 kind（Connection / Protocol / Other）+ message。
// classifier 只读 Throwable 类型名，沿 cause 链上的类型名匹配判断。
private val CONNECTION_FAILURE_NAMES = setOf(
    "SocketTimeoutException",
    "ConnectTimeoutException",
    "UnknownHostException",
    "UnresolvedAddressException",
    "SSLException",
    "SSLHandshakeException",
    "SSLPeerUnverifiedException",
    "SSLProtocolException",
    "SSLKeyException",
    "CertificateException",
    "CertPathValidatorException",
    "ConnectException",
    "NoRouteToHostException",
    "PortUnreachableException",
    "BindException",
)
private val PROTOCOL_FAILURE_NAMES = setOf("ProtocolException", "SuspectHijackException")

/** 沿 cause 链最多 8 层找类型名命中。 */
fun endpointFailureKindOf(cause: Throwable): EndpointFailureKind {
    // Each level checks connection names before protocol names, so the shallowest match wins. The
    // cap of 8 bounds the walk even when a cause chain is very long or cyclic.
    for (t in generateSequence(cause) { it.cause }.take(8)) {
        // Classes with no simple name, such as anonymous ones, are skipped and never match.
        val name = t::class.simpleName ?: continue
        if (name in CONNECTION_FAILURE_NAMES) return EndpointFailureKind.Connection
        if (name in PROTOCOL_FAILURE_NAMES) return EndpointFailureKind.Protocol
    }
    return EndpointFailureKind.Other
}

/** 名字 + 脱敏 message，按 UTF-8 bytes ≤ 256 截断（剪掉 trailing `:` / 空格）。 */
fun endpointFailureOf(cause: Throwable): EndpointFailure {
    val name = cause::class.simpleName ?: "Throwable"
    val msg = cause.message.orEmpty()
    // Trimming runs before truncation, so an empty message leaves just the name: "IOException: "
    // becomes "IOException". A cut can still leave a trailing ':' or space.
    val raw = truncateUtf8("$name: ${LogRedact.text(msg)}".trimEnd(' ', ':'), 256)
    return EndpointFailure(kind = endpointFailureKindOf(cause), message = raw)
}

fun gatewayFailureOf(statusCode: Int): EndpointFailure =
    EndpointFailure(EndpointFailureKind.Protocol, "http $statusCode")

fun hijackFailureOf(evidence: HijackEvidence): EndpointFailure =
    EndpointFailure(
        EndpointFailureKind.Protocol,
        "suspect_hijack reason=${evidence.reason} status=${evidence.statusCode}",
    )

// UTF-8 截断：按 char 累加 UTF-8 字节数走；surrogate pair 整对算 4 bytes。
internal fun truncateUtf8(s: String, maxBytes: Int): String {
    if (s.encodeToByteArray().size <= maxBytes) return s
    var bytes = 0
    var idx = 0
    while (idx < s.length) {
        val c = s[idx]
        // A lone surrogate is not a pair and is counted like any char at or above 0x800, as 3
        // bytes.
        val isPair = Character.isHighSurrogate(c) && idx + 1 < s.length && Character.isLowSurrogate(s[idx + 1])
        val cp = if (isPair) 2 else 1
        val utf8 = when {
            cp == 2 -> 4
            c.code < 0x80 -> 1
            c.code < 0x800 -> 2
            else -> 3
        }
        // Stops before any char that would overflow, so a surrogate pair is never split. For
        // example, "ab😀" with a limit of 5 gives 2+4=6 > 5, which yields "ab".
        if (bytes + utf8 > maxBytes) break
        bytes += utf8
        idx += cp
    }
    return s.substring(0, idx)
}
