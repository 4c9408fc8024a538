/*
 * Builds the user-facing strings for casting, covering connecting titles, speed fallback notes,
 * entitlement titles and remaining time.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.yy.myuko.core.platform.formatSeconds
import com.yy.myuko.shared.domain.cast.CastEntitlement
import com.yy.myuko.shared.domain.cast.CastSessionNotice

/**
 * A null, empty or whitespace-only device name falls back to the generic TV title.
 */
internal fun castConnectingTitle(deviceName: String?): String =
    deviceName?.trim()?.takeIf(String::isNotEmpty)
        ?.let { "正在连接${it}…" }
        ?: "正在连接电视…"

internal fun castSpeedFallbackMessage(speed: Float): String =
    "当前电视不支持 ${speed}x，已按 1.0x 播放"

/**
 * Only a limited tier with a zero daily limit counts as unsupported; any other case reads as quota
 * used up.
 */
internal fun CastEntitlement.entitlementRequiredTitle(): String =
    if (unlimited || dailyLimit != 0L) "今日投屏时长已用完" else "当前等级暂不支持投屏"

internal fun remainingTimeText(
    entitlement: CastEntitlement?,
    remainingSeconds: Long?,
): String = when {
    entitlement == null -> "暂不可用"
    entitlement.unlimited -> "不限时"
    remainingSeconds == null -> "暂不可用"
    remainingSeconds <= 0L -> "已用完"
    else -> {
        // 最多显示一天，格式至少按小时
        val shown = remainingSeconds.coerceAtMost(86_400L)
        // Example: 90 s formats 90 with 3600 as the second argument, while 100000 s is capped so
        // that both arguments are 86400.
        shown.formatSeconds(maxOf(shown, 3_600L))
    }
}

internal fun CastSessionNotice.EntitlementRequired.sheetTitle(): String =
    deviceName?.takeIf { it.isNotBlank() }
        ?.let { "已连接到$it" }
        ?: entitlement.entitlementRequiredTitle()
