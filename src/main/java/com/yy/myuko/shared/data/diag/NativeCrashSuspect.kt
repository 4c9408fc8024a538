package com.yy.myuko.shared.data.diag

/**
 * 原生崩溃（NDK）**嫌疑判定**纯函数。
 *
 * [decide] 仅在出现未处理过的新退出记录（`exitMs > lastSeenExitMs`，两者均非 null）且
 * NDK 捕获未确认生效时给出 [Result.detail]：上次运行的 NDK 状态不是 `on`，或为 `on` 但标记缺失。
 * 否则 [Result.detail] 为 null。
 *
 * 恒推进 [Result.seenExitMs]（两时间戳中的较大者，null 按 0 计）。
 */
object NativeCrashSuspect {

    /**
     * @param exitMs 本次读到的退出时间戳（无法获取时传 `null`）。
     * @param lastSeenExitMs 已处理过的退出时间戳游标（无时传 `null`）。
     * @param ndkLastRun 上次运行的 NDK 状态（`on` 表示已启用；未知时传 `null`）。
     * @param ndkMarkerPresent NDK 标记是否存在。
     */
    fun decide(exitMs: Long?, lastSeenExitMs: Long?, ndkLastRun: String?, ndkMarkerPresent: Boolean): Result {
        // The cursor advances even when no detail is returned. Example: exitMs 500 with
        // lastSeenExitMs null gives seenExitMs 500 and no detail, so the first run only seeds the
        // cursor.
        val newSeen = maxOf(exitMs ?: 0L, lastSeenExitMs ?: 0L)
        // 只对未处理过的新退出记录判定
        if (lastSeenExitMs == null || exitMs == null || exitMs <= lastSeenExitMs) {
            return Result(detail = null, seenExitMs = newSeen)
        }
        // A null status also counts as not "on" and is reported as "unknown".
        val reason = if (ndkLastRun != "on") {
            "ndk_last_run=${ndkLastRun ?: "unknown"}"
        } else if (ndkMarkerPresent) {
            return Result(detail = null, seenExitMs = newSeen)
        } else {
            "ndk_marker_missing"
        }
        return Result(
            detail = "ndk=unsupported_or_lost $reason exit_ms=$exitMs",
            seenExitMs = newSeen,
        )
    }

    data class Result(val detail: String?, val seenExitMs: Long)
}
