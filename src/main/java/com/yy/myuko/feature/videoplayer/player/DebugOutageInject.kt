/*
 * Parses a debug outage string into a duration capped at 600 s and a failure mode, and keeps a
 * clock for how much of that outage remains. The Window binds to the trimmed string and starts
 * counting at the first query that carries it. A different string restarts the clock, and a null
 * inject clears the binding. The caller passes in the current time, and shared gives one
 * process-wide clock.
 */
package com.yy.myuko.feature.videoplayer.player

/**
 * 离线窗口注入：时长 [durationMs] 与离线方式 [mode]，由 [Window] 按注入串计时。
 *
 * 语法：`seconds[,mode]`（秒须 > 0，超过 600 按 600 计）
 *  - mode `hang`（默认）
 *  - mode `fail`
 *  - mode `fail_inner`
 * mode 不区分大小写，其他值返回 null。
 * 例：`600`、`600,hang`、`600,fail`、`600,fail_inner`。
 */
data class DebugOutageInject(
    val durationMs: Long,
    val mode: Mode,
    /** 原始注入串（trim 后），用作 [Window] 绑定键——切换注入串会重置时钟。 */
    val raw: String,
) {
    enum class Mode { HANG, FAIL, FAIL_INNER }

    /**
     * 每条注入串各自一条离线时钟：首次以该串调用 [remainingMs] 时起算，换串即重置。
     */
    class Window {
        /**
         * Null means no outage is bound, so the next non-null string starts a fresh window.
         */
        private var armedRaw: String? = null
        private var startedAtMs: Long = 0L

        /** 当前绑定的离线窗口剩余毫秒（负值=已过期）；[inject]==null（未注入）时重置绑定。 */
        fun remainingMs(inject: DebugOutageInject?, nowMs: Long): Long =
            remainingMs(inject?.raw, inject?.durationMs ?: 0L, nowMs)

        /**
         * Makes the bind-and-compute step atomic for callers using the shared instance on
         * different threads.
         */
        @Synchronized
        fun remainingMs(armedRaw: String?, durationMs: Long, nowMs: Long): Long {
            if (armedRaw == null) {
                this.armedRaw = null
                return 0L
            }
            // Strings are compared as they are, so "600" and "600,hang" mean the same outage but
            // still restart the clock.
            if (this.armedRaw != armedRaw) {
                this.armedRaw = armedRaw
                startedAtMs = nowMs
            }
            // Example: started at 1000 with a duration of 600000, at 601500 this returns -500, so
            // the window has expired.
            return startedAtMs + durationMs - nowMs
        }

        companion object {
            val shared: Window = Window()
        }
    }

    companion object {
        private const val MAX_SECONDS = 600L

        fun parse(raw: String?): DebugOutageInject? {
            val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val parts = trimmed.split(',')
            if (parts.size !in 1..2) return null

            val seconds = parts[0].trim().toLongOrNull()?.takeIf { it > 0L } ?: return null
            // "900" is clamped to 600 s, which becomes 600000 ms.
            val clamped = seconds.coerceAtMost(MAX_SECONDS)

            val mode = when (parts.getOrNull(1)?.trim()?.lowercase()) {
                null, "hang" -> Mode.HANG
                "fail" -> Mode.FAIL
                "fail_inner" -> Mode.FAIL_INNER
                else -> return null
            }

            // Only whitespace is trimmed here, not case, so "600,HANG" and "600,hang" are bound as
            // different windows.
            return DebugOutageInject(durationMs = clamped * 1_000L, mode = mode, raw = trimmed)
        }
    }
}
