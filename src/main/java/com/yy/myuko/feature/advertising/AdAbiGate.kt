package com.yy.myuko.feature.advertising

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.core.platform.logger

/**
 * 32 位进程广告降级开关。
 *
 * 运行期根据 `android.os.Process.is64Bit()`（失败时退回 `os.arch`）判定：64 位进程恒为
 * [Mode.Full]，32 位进程使用 [abi32Mode]。
 */
internal object AdAbiGate {
    /**
     * 广告 ABI 模式。
     *
     * - [Full]：64 位进程，Waterfall filter 可用。
     * - [Abi32Filtered]：32 位进程的默认模式。
     * - [Disabled]：彻底禁用广告。
     */
    enum class Mode { Full, Abi32Filtered, Disabled }

    private val log = logger("Advertising.AbiGate")

    /** 判定当前进程是否 64 位。默认走 `Process.is64Bit()`，异常时按 `os.arch` 推断。 */
    @Volatile
    internal var is64BitProcess: () -> Boolean = {
        runCatching { android.os.Process.is64Bit() }.getOrElse { is64BitArch(System.getProperty("os.arch")) }
    }
        /**
         * The lambda runs on every getMode() call, so the result is never cached.
         */
        private set

    /** 32 位进程下生效的模式；64 位进程下忽略本字段。 */
    @Volatile
    internal var abi32Mode: Mode = Mode.Abi32Filtered

    /** 当前生效的 [Mode]。64 位进程恒为 [Mode.Full]；32 位进程读 [abi32Mode]。 */
    val mode: Mode get() = if (is64BitProcess()) Mode.Full else abi32Mode

    /** 广告是否对当前进程可用。[Mode.Disabled] 时为 `false`。 */
    val supported: Boolean
        get() = mode != Mode.Disabled

    /** 是否启用 Waterfall filter；仅 [Mode.Full] 为 `true`。 */
    val allowsWaterfallFilters: Boolean
        get() = mode == Mode.Full

    /**
     * Fold a raw ABI string into a boolean without touching the Android [android.os.Process]
     * class. Any value containing `64` counts as 64-bit; null / blank resolves to 32-bit-only.
     */
    internal fun is64BitArch(osArch: String?): Boolean {
        val token = osArch?.trim()?.lowercase().orEmpty()
        if (token.isEmpty()) return false
        // For example, "aarch64" and "x86_64" give true, while "armv7l" and "x86" give false.
        return token.contains("64")
    }

    /** 一次性启动日志：便于定位用户被判到哪档。 */
    fun logMode() {
        // Kermit builds the message only when info logging is enabled, so getMode() may not run
        // otherwise.
        log.i { "abi_mode=$mode" }
    }

    /**
     * 记录被跳过的条目（一行）。
     *
     * 字段：
     * - `entry`：调用方传入的条目；
     * - `placementId`：对应的广告位 id（传 null 时 log 写空串）。
     */
    fun logSkipped(entry: String, placementId: String?) {
        log.i { "abi32_ad_disabled entry=$entry placementId=${placementId.orEmpty()}" }
    }
}
