package com.yy.myuko.component.ktor.addressing

/** 纯函数：生成 network forward 诊断日志；失败时只附异常的简短类型名。 */
fun garlenexNetForwardLogLine(
    ok: Boolean,
    available: Boolean,
    handle: Long,
    reason: String,
    error: Throwable?,
): String = buildString {
    append("zq_net forward ")
    append(if (ok) "ok" else "fail")
    append(" available=")
    append(available)
    append(" handle=")
    append(handle)
    append(" reason=")
    append(reason)
    if (!ok) {
        append(" err=")
        // Only the simple class name is logged, never the message. A null error or an anonymous
        // class yields "unknown", e.g. "err=IllegalStateException".
        append(error?.let { it::class.simpleName } ?: "unknown")
    }
}

/**
 * Hands a network change to the native core: false without calling when the library is not
 * loaded, and false (after [onError]) when the call throws.
 */
fun deliverNetworkChange(
    call: () -> Unit,
    onError: (Throwable) -> Unit,
    isLoaded: () -> Boolean,
): Boolean {
    if (!isLoaded()) return false
    return try {
        call()
        true
    } catch (t: Throwable) {
        onError(t)
        false
    }
}
