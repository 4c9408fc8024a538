package com.yy.myuko.shared.data.perf

import com.yy.myuko.core.system.device.DeviceSpec
import com.yy.myuko.core.system.device.DeviceTier
import kotlin.math.roundToLong

/**
 * 性能采样「把数字变成一行日志」的纯函数部分：只接收、只返回数字/字符串。
 */
internal object PerfSampleFormat {

    /**
     * 把 (prev, cur) 的累计计数差成区间值，结果保底 coerceAtLeast(0)；任一侧 null 直接返回 null。
     */
    private fun delta(prev: Long?, cur: Long?): Long? {
        if (prev == null || cur == null) return null
        // Counters are cumulative; a drop between samples would give a negative interval, so it is
        // clamped to 0.
        return (cur - prev).coerceAtLeast(0L)
    }

    /** 行内字段不出现空白与 `|`、`,`，保证单空格即可安全切分。 */
    private val UNSAFE = Regex("[\\s|,]")

    /**
     * 构造设备档位事件行。纯函数、无状态。
     *
     * 字段语义：
     *  - tier: 档位的 logName
     *  - src: debug（调试覆盖）/ default（无 spec）/ computed（有 spec）
     *  - mem_mb / cores / max_freq_mhz / is64：无 spec 时写 -1；low_ram 无 spec 时写 0
     */
    fun deviceTierLine(
        tier: DeviceTier,
        spec: DeviceSpec?,
        isDebugOverride: Boolean,
        costMs: Long,
    ): String {
        // A debug override is reported as debug even when a spec is present.
        val src = when {
            isDebugOverride -> "debug"
            spec == null -> "default"
            else -> "computed"
        }
        // Integer division truncates: 4,000,000,000 bytes gives 3814.
        val memMb = spec?.let { it.totalMemBytes / (1024L * 1024L) } ?: -1L
        val low = if (spec?.isLowRamDevice == true) 1 else 0
        val cores = spec?.cpuCores ?: -1
        val maxFreqMhz = spec?.maxCpuFreqKhz?.let { it / 1000L } ?: -1L
        val is64 = spec?.is64BitProcess()?.let { if (it) 1 else 0 } ?: -1
        return "event=device_tier tier=${tier.logName} src=$src mem_mb=$memMb low_ram=$low" +
            " cores=$cores max_freq_mhz=$maxFreqMhz is64=$is64 cost_ms=$costMs"
    }

    /**
     * 由 (prev, cur) 两帧 + 时钟频率算出一行采样日志。纯函数：给定同样输入，输出一样。
     *
     * 语义：
     *  - `cpu_ms = Δprocess_ticks × 1000 / clockTicksPerSec`；`cpu_pct = cpu_ms × 100 / wall_ms`，保留一位小数，
     *    不按核数归一化。wall_ms 保底 1（防除零）。
     *  - 任一侧 process_ticks 不可知 → cpu_ms/cpu_pct 写 -1。
     *  - top 为按 cpu ms 降序的前 5 个线程名，`name:ms` 用 `|` 拼接。
     *
     * @param clockTicksPerSec 每秒时钟 tick 数；≤0 时回退为 100。
     */
    fun sampleLine(
        prev: PerfSnapshot,
        cur: PerfSnapshot,
        clockTicksPerSec: Long,
        tier: DeviceTier,
    ): String {
        // Keeps ticksToMs from dividing by zero or by a negative rate.
        val hz = if (clockTicksPerSec > 0) clockTicksPerSec else 100L
        // 保底 1ms，防除零。
        val wallMs = (cur.uptimeMs - prev.uptimeMs).coerceAtLeast(1L)

        val deltaTicks = delta(prev.processTicks, cur.processTicks)
        // Example: 250 ticks at hz 100 give 2500 ms; over 5000 ms of wall time that is cpu_pct
        // 50.0, which can exceed 100 with several cores busy.
        val cpuMs = deltaTicks?.let { ticksToMs(it, hz) }
        // 四舍五入到 0.1；不可知写 -1。
        val cpuPct: Number = cpuMs?.let { (it * 1000.0 / wallMs).roundToLong() / 10.0 } ?: -1

        val top = topThreads(prev.threads, cur.threads, hz)
        // 不可知的项写 -1。
        return "event=perf_sample tier=${tier.logName} fg=${if (cur.foreground) 1 else 0}" +
            " wall_ms=$wallMs cpu_ms=${cpuMs ?: -1L} cpu_pct=$cpuPct threads=${cur.threads.size}" +
            " gc_count=${delta(prev.gcCount, cur.gcCount) ?: -1L}" +
            " gc_ms=${delta(prev.gcTimeMs, cur.gcTimeMs) ?: -1L}" +
            " gc_freed_kb=${delta(prev.gcFreedBytes, cur.gcFreedBytes)?.div(1024) ?: -1L}" +
            " heap_kb=${cur.heapUsedBytes?.div(1024) ?: -1L}" +
            " heap_max_kb=${cur.heapMaxBytes?.div(1024) ?: -1L}" +
            " bat_c=${cur.batteryTempDeciC?.let { it / 10.0 } ?: -1}" +
            " top=${top.joinToString("|") { "${it.first}:${it.second}" }}"
    }

    /**
     * 由 (prev, cur) 算出 cpu ms 最高的前 5 个线程名 `name → cpuMs`，按 cpuMs 降序、同值按名排序。
     *
     * - 同名线程合并：按 sanitize 后的 name 累加 Δ。
     * - tid 不在 prev 中或 prev 中同 tid 的名字不同时，起点按 0 计。
     * - 区间费用为 0 的线程不入结果。
     */
    internal fun topThreads(
        prev: Map<Int, ProcCpuStat>,
        cur: Map<Int, ProcCpuStat>,
        hz: Long,
    ): List<Pair<String, Long>> {
        val byName = LinkedHashMap<String, MutableList<Long>>()
        for ((tid, c) in cur) {
            val key = sanitize(c.name)
            // A different name under the same tid means the tid now belongs to another thread, so
            // its earlier count is not subtracted.
            val prevTicks = prev[tid]?.takeIf { it.name == c.name }?.cpuTicks ?: 0L
            val deltaT = (c.cpuTicks - prevTicks).coerceAtLeast(0L)
            byName.getOrPut(key) { mutableListOf() }.add(deltaT)
        }
        // 先按 name 合计 ticks，再统一换算为 ms。
        val byNameMs = LinkedHashMap<String, Long>().apply {
            // Converting once per name truncates once instead of once per thread, so merged
            // threads lose less to integer division.
            for ((name, ticks) in byName) put(name, ticksToMs(ticks.sum(), hz))
        }
        // Equal values sort by name, so the same input always gives the same order.
        return byNameMs
            .filter { it.value > 0 }
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key })
            .take(5)
            .map { it.key to it.value }
    }

    /** ticks → ms；ticks≥0、hz>0。 */
    private fun ticksToMs(ticks: Long, hz: Long): Long = ticks * 1000L / hz

    /** 把空白与 `|`、`,` 替换为 `_`；结果为空时返回 `_`。 */
    private fun sanitize(s: String): String = UNSAFE.replace(s, "_").ifEmpty { "_" }
}
