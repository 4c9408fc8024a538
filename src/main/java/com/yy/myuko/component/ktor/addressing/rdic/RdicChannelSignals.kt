package com.yy.myuko.component.ktor.addressing.rdic

/** 503 body → L4 不可用：原因 = body 文本里 `downgrade=` 后到 `;` / `,` / 空白 / 末尾。 */
fun l4FailureReason(status: Int, body: String): String? = when {
    // For "L4 unavailable; downgrade=quic, x" the reason is "quic". A missing or empty value gives
    // "unknown".
    status == 503 && body.startsWith("L4 unavailable") ->
        body.indexOf("downgrade=").let { idx ->
            if (idx < 0) "unknown"
            else body.substring(idx + "downgrade=".length)
                .takeWhile { !it.isWhitespace() && it != ';' && it != ',' }
                .ifEmpty { "unknown" }
        }
    status == 502 && body.startsWith("L4 transport error (not replayed") ->
        // L4 传输错误且未被 replay。
        "tunnel-reset-not-replayed"
    else -> null
}

/** 信道信号类别。 */
enum class RdicChannelSignalKind {
    /** 调用成功返回。 */
    INVOKE_OK,

    /** 调用超时。 */
    INVOKE_TIMEOUT,

    /** 传输断开。 */
    TRANSPORT_DISCONNECTED,

    /** L4 不可用（原因见 detail）。 */
    L4_UNAVAILABLE,

    /** 建链失败。 */
    CONNECT_FAILED,
}

/**
 * 信道信号出口：进程内唯一的 [observer]；无 observer 时 [emit] 不构造信号。
 */
object RdicChannelSignals {
    @Volatile
    var observer: ((RdicChannelSignal) -> Unit)? = null

    val hasListener: Boolean get() = observer != null

    /** Builds the signal only when someone listens; an observer failure is dropped. */
    inline fun emit(signal: () -> RdicChannelSignal) {
        val o = observer ?: return
        runCatching { o(signal()) }
    }
}
