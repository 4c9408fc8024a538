/*
 * Builds display strings for cached download rows: a quality badge, and a size label that prefers
 * byte totals, then segment counts, clamping the cached count so that 7 cached of 5 reads "5/5 片".
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.core.io.FileSize
import com.yy.myuko.core.io.FileSize.Companion.bytes
import com.yy.myuko.shared.domain.playback.model.formatQualityDisplay
import kotlin.ranges.coerceIn

/** Quality badge for a single cache row; null when quality is unknown or `default`. */
internal fun cachedQualityBadgeText(code: String, label: String): String? {
    val normalized = code.trim()
    // Trimming happens before both checks, so a code like " Default " or one made only of spaces
    // also yields no badge.
    if (normalized.isBlank() || normalized.equals("default", ignoreCase = true)) return null
    // Both the trimmed code and the trimmed label are passed on for display.
    return formatQualityDisplay(normalized, label.trim())
}

/** Cached size as bytes of total, else as segment count, else as cached bytes alone. */
internal fun formatCachedSize(
    cachedBytes: Long,
    totalBytes: Long,
    cachedCount: Int,
    totalCount: Int,
): String =
    if (totalBytes > 0 && totalBytes >= cachedBytes) {
        "${cachedBytes.bytes} / ${totalBytes.bytes}"
    } else if (totalCount > 0) {
        "${cachedCount.coerceIn(0, totalCount)}/$totalCount 片"
    } else {
        // Reached when the byte total is unusable and totalCount is zero or negative; for example,
        // 300 cached bytes with total 200 and count 0 shows only the 300 bytes.
        cachedBytes.bytes.toString()
    }
