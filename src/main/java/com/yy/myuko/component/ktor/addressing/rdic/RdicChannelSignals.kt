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
