package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

/**
 * 福利入口首帧骨架驻留时长：从调试属性读取秒数，仅 1..120 秒有效，其余情况为 0。
 */
object WelfareSkeletonHoldDebug {
    /**
     * Computed once on first read, so later property changes are not seen until the process
     * restarts.
     */
    val holdMillis: Long by lazy {
        // Any failure reading the property is swallowed and treated as no value, which yields a
        // hold of 0.
        val raw = runCatching { readNavReentryDebugProperty("") }.getOrNull()
        val parsed = parseHoldMillis(raw)
        // Logs only when a non-blank value was set, so normal runs with no property stay silent.
        if (raw != null && raw.isNotBlank()) {
            logger("WelfareSkeletonHoldDebug").i { "welfare_skeleton_hold millis=$parsed raw=$raw" }
        }
        parsed
    }

    /**
     * Trims, then parses whole seconds. For example, " 5 " gives 5000, while "0", "121", "1.5" or
     * null give 0.
     */
    fun parseHoldMillis(raw: String?): Long {
        val seconds = raw?.trim()?.toLongOrNull() ?: return 0L
        // Only 1..120 inclusive is accepted, so the result never exceeds 120000 ms.
        return if (seconds in 1L..120L) seconds * 1000L else 0L
    }
}
