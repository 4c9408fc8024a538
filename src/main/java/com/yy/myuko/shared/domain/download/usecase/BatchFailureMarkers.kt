/*
 * Four marker objects share the same shape: each one builds a failure message that starts with its
 * marker word, and each one checks whether a stored message starts with that word.
 */
package com.yy.myuko.shared.domain.download.usecase

/*
 * 批量下载写进分片 errorMessage 的失败标记（与 STORAGE_FULL 同样以标记词开头，后面可跟细节）；
 * 缓存页据此给出对应文案。
 */

/** 批次已过期，需要重新下载。 */
object BatchExpiredFailure {
    const val MARKER = "BATCH_EXPIRED"

    /**
     * An empty detail yields the bare marker. Otherwise the marker and the detail are joined by
     * one space, so message("ep=3") gives "BATCH_EXPIRED ep=3".
     */
    fun message(detail: String = ""): String = if (detail.isEmpty()) MARKER else "$MARKER $detail"

    /**
     * Leading whitespace is ignored and null gives false. The prefix check is case-sensitive, and
     * any text after the marker still matches.
     */
    fun isBatchExpiredMessage(message: String?): Boolean = message?.trimStart()?.startsWith(MARKER) == true
}

/** 同时下载数已满，凭证拿不到并发名额。 */
object ConcurrencyExhaustedFailure {
    const val MARKER = "CONCURRENCY_EXHAUSTED"

    fun message(detail: String = ""): String = if (detail.isEmpty()) MARKER else "$MARKER $detail"

    fun isConcurrencyExhaustedMessage(message: String?): Boolean = message?.trimStart()?.startsWith(MARKER) == true
}

/** 自动重试次数用完。 */
object RetryExhaustedFailure {
    const val MARKER = "RETRY_EXHAUSTED"

    fun message(detail: String = ""): String = if (detail.isEmpty()) MARKER else "$MARKER $detail"

    fun isRetryExhaustedMessage(message: String?): Boolean = message?.trimStart()?.startsWith(MARKER) == true
}

/** 播放源不可下载（不是视频、解析不出地址）。 */
object SourceUnusableFailure {
    const val MARKER = "SOURCE_UNUSABLE"

    fun message(detail: String = ""): String = if (detail.isEmpty()) MARKER else "$MARKER $detail"

    fun isSourceUnusableMessage(message: String?): Boolean = message?.trimStart()?.startsWith(MARKER) == true
}
