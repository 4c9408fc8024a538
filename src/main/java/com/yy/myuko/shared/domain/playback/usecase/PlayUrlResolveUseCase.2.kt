package com.yy.myuko.shared.domain.playback.usecase

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureDetail
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureReason
import com.yy.myuko.shared.domain.playback.lua.LuaHttpFailure
import com.yy.myuko.shared.domain.playback.lua.LuaHttpStatus
import java.io.IOException
import java.nio.channels.UnresolvedAddressException

/**
 * Simple class names of causes that are reported as an upstream timeout (`source_timeout`).
 */
private val LUA_UPSTREAM_TIMEOUT_CAUSE_CLASSES: Set<String> = setOf(
    "SocketTimeoutException",
    "ConnectTimeoutException",
    "HttpRequestTimeoutException",
)

private fun hasNetworkFailure(cause: Throwable): Boolean {
    var current: Throwable? = cause
    while (current != null) {
        if (current is IOException || current is UnresolvedAddressException) return true
        current = current.cause
    }
    return false
}

/**
 * Returns the class name of the nearest network exception, starting with this throwable; null when
 * none.
 */
private fun networkFailureClass(cause: Throwable): String? {
    var current: Throwable? = cause
    while (current != null) {
        if (current is IOException || current is UnresolvedAddressException) {
            return current::class.simpleName
        }
        current = current.cause
    }
    return null
}

/**
 * Logs this throwable and maps it to a [PlaybackError.Load.Failed] with diagnostic details.
 * [status] is only used when it belongs to the same host as [failure].
 */
fun Throwable.toPlaybackLoadError(
    logger: Logger,
    failure: LuaHttpFailure?,
    status: LuaHttpStatus?,
    luaHttpFailureObserved: Boolean,
): PlaybackError.Load {
    val userMessage: String = message
        ?: this::class.simpleName
        ?: "未知播放解析异常"
    logger.e(this) { userMessage }
    // A status from a different host than the failure is dropped. With no failure, any status is
    // kept.
    val matchedStatus = status?.takeIf { failure == null || failure.host == it.host }
    // Prefer the network exception in the cause chain, then the Lua HTTP failure's cause class.
    val causeClass = networkFailureClass(this)
        ?: failure?.causeClass
        ?: this::class.simpleName
    // A recorded Lua HTTP failure counts as a network failure even when the cause chain has no
    // IOException.
    val isNetworkFailure = hasNetworkFailure(this) || failure != null
    // Order matters: a timeout cause wins over any HTTP status, and 5xx is checked before 4xx. A
    // status outside 400..599 falls through to the network or parse codes.
    val diagnosticCode = when {
        causeClass in LUA_UPSTREAM_TIMEOUT_CAUSE_CLASSES -> "source_timeout"

        matchedStatus != null && matchedStatus.statusCode in 500..599 -> "source_http_5xx"

        matchedStatus != null && matchedStatus.statusCode in 400..499 -> "source_http_4xx"

        isNetworkFailure -> PlaybackLoadFailureReason.SourceNetwork.diagnosticCode

        else -> PlaybackLoadFailureReason.ScriptParse.diagnosticCode
    }
    // Only the script-parse code maps to ScriptParse; timeout, HTTP and network codes all report
    // SourceNetwork.
    val reason = when {
        diagnosticCode == PlaybackLoadFailureReason.ScriptParse.diagnosticCode ->
            PlaybackLoadFailureReason.ScriptParse

        else -> PlaybackLoadFailureReason.SourceNetwork
    }
    return PlaybackError.Load.Failed(
        reason = reason.reason,
        failureDetail = PlaybackLoadFailureDetail(
            diagnosticCode = diagnosticCode,
            causeClass = causeClass,
            luaHost = failure?.host ?: matchedStatus?.host,
            durationMs = failure?.durationMs,
            statusCode = matchedStatus?.statusCode,
            luaHttpFailureObserved = luaHttpFailureObserved,
        ),
    )
}
