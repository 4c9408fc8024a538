package com.yy.myuko.api.secure

/**
 * 安全初始化阶段异常。
 */
sealed class SecurityInitializationException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {
    /**
     * 等待安全初始化超时。
     *
     * @param stage 超时阶段
     * @param timeoutMs 上限
     * @param waitedMs 实际耗时
     */
    class TimedOut(
        private val stage: String,
        private val timeoutMs: Long,
        private val waitedMs: Long,
    ) : SecurityInitializationException(
        message = "等待安全初始化超时（阶段=$stage，上限=${timeoutMs}ms，已等待=${waitedMs}ms）",
    )

    /**
     * 安全初始化失败。
     *
     * @param stage 失败阶段
     */
    class Failed(
        private val stage: String,
        cause: Throwable
    ) : SecurityInitializationException(
        message = "安全初始化失败（阶段=$stage）",
        cause = cause
    )
}
