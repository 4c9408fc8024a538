/*
 * Walks an exception's cause chain, lowercasing each message, to spot out-of-space errors.
 */
package com.yy.myuko.business.videodownload

import java.util.Locale

/**
 * 沿 cause 链（最多 16 层）按消息查盘满错误："enospc" / "no space left"，大小写不敏感。
 */
internal fun Throwable.isCausedByDiskFull(): Boolean {
    var c: Throwable? = this
    var hops = 0
    while (c != null && hops < 16) {
        val m = c.message?.lowercase().orEmpty()
        if ("enospc" in m || "no space left" in m) return true
        // A self-referencing cause would otherwise loop until the 16-hop cap.
        if (c.cause === c) break
        c = c.cause
        hops++
    }
    return false
}
