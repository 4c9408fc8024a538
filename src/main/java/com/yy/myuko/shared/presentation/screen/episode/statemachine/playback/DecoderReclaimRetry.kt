/*
 * Sorts error messages into decoder-resource failures and broader decoder-side failures, and
 * chooses which line indices to keep. It also maps retry attempts to delays: attempt 1 waits 1_500
 * ms, attempt 2 waits 3_000 ms, and attempt 3 or more gets null.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/** 第 1、2 次重试前的等待时长。 */
private val DECODER_RECLAIM_RETRY_DELAYS_MS = listOf(1_500L, 3_000L)

/** 解码器资源类失败：含 "unsupported size" 的不算；解码器创建失败，或渲染器报错但格式受支持，算。 */
internal fun isDecoderResourceFailure(message: String?): Boolean {
    if (message.isNullOrBlank()) return false
    // Size rejections are excluded here because isDecodeCapabilityFailure classes them as
    // capability failures.
    if (message.contains("unsupported size")) return false
    return message.contains("视频解码器创建失败") ||
        (message.contains("MediaCodecVideoRenderer error") && message.contains("format_supported=YES"))
}

/** 解码器侧故障：资源类失败、MediaCodecVideoRenderer 错误或 "unsupported size"。 */
internal fun isDecoderSideFailure(message: String?): Boolean =
    !message.isNullOrBlank() &&
        (
            isDecoderResourceFailure(message) ||
                message.contains("MediaCodecVideoRenderer error") ||
                message.contains("unsupported size")
        )

/**
 * 要保留的线索引：lineCount ≤ 1 时连同 focus 在 rejectedIndex 符号方向上的相邻线一起保留，否则只保留 focus。
 */
internal fun decoderReclaimKeepIndices(focus: Int, rejectedIndex: Int, lineCount: Int): Set<Int> =
    if (lineCount <= 1) {
        // Example: focus 2 with rejectedIndex -1 keeps {2, 1}. A rejectedIndex of 0 counts as
        // non-negative and keeps {2, 3}.
        setOf(focus, focus + if (rejectedIndex < 0) -1 else 1)
    } else {
        setOf(focus)
    }

/** [attempt] 为第几轮重试（1-based）；耗尽返 null。 */
internal fun decoderReclaimRetryDelayMs(attempt: Int): Long? = DECODER_RECLAIM_RETRY_DELAYS_MS.getOrNull(attempt - 1)
