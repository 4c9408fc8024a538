/*
 * Handles a cover request that was capped. It computes cap and placeholder durations, then hands
 * timeout, fresh-release and restart handling to runCoverLoadingCap. A timeout on a cover records
 * a blacklist entry and logs a warning. A restart marks limitMark as released and restarts the
 * Coil painter.
 */
package com.yy.myuko.core.ui.foundation.widgets

import coil3.compose.AsyncImagePainter
import com.yy.myuko.core.platform.logger

/** 封面请求封顶后运行 [runCoverLoadingCap]；超时记入封面失败黑名单并打 warn 日志，重启时标记 limitMark 已释放。 */
internal suspend fun Pair<Boolean, Int>.applyCoverLoadingCap(
    isCover: Boolean,
    overlayShimmer: ImageShimmerPolicy,
    controller: CoverImageController,
    model: Any?,
    contentDescription: String?,
    slotKey: String?,
    limitMark: CoverRequestLimitMark?,
    coilPainter: AsyncImagePainter,
) {
    // 只在本次请求被封顶时处理。
    val (didCap, _) = this
    // Only the Boolean half of the receiver pair is used; an uncapped request does nothing.
    if (!didCap) return
    val capMs = loadingCapMillisFor(isCover)
    val placeholderMs = loadingPlaceholderMillisFor(isCover, overlayShimmer)
    runCoverLoadingCap(
        controller = controller,
        capMs = capMs,
        placeholderMs = placeholderMs,
        onTimeout = { cap, attempt ->
            if (isCover && cap == CoverCapOutcome.TimedOut) {
                coverFailBlacklistKey(model)?.let { key ->
                    CoverFailedUrlBlacklist.process.recordCoverFailure(key, CoverFailReason.Timeout)
                }
            }
            if (isCover && !isBlankImageModel(model)) {
                logger("CoverImage").w {
                    coverLoadFailedLog(model, CoverLoadingCapException(), "timeout", coverLogLabel(contentDescription, slotKey)) +
                        " capped_ms=${loadingCapMillisFor(isCover)} attempt=$attempt final=${if (cap == CoverCapOutcome.TimedOut) 1 else 0}"
                }
            }
        },
        onReleaseFresh = coverLimitReleaseBlock(limitMark),
        onRestart = { limitMark?.released = true; coilPainter.restart() },
    )
}
