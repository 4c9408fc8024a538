/*
 * Turns a string config map into a PerfSampleConfig; each field falls back to Default on its own
 * when its key is missing or cannot be parsed.
 */
package com.yy.myuko.shared.data.perf

/**
 * 分布采样配置。两个 key：
 * - `perf.sample.enabled`：`"1"`=开 / `"0"`=关
 * - `perf.sample.prod_permille`：千分采样率，限制在 0..1000
 *
 * [fromConfigs] 解析失败（缺 key / 无法解析）一律走默认（开 + 10‰）。
 */
data class PerfSampleConfig(
    val enabled: Boolean,
    val prodPermille: Int,
) {
    companion object {
        val Default = PerfSampleConfig(enabled = true, prodPermille = 10)

        fun fromConfigs(map: Map<String, String>?): PerfSampleConfig {
            if (map == null) return Default
            // Only an exact `1` or `0` after trimming changes the flag; a value such as `true`
            // keeps the default.
            val enabled = when (map["perf.sample.enabled"]?.trim()) {
                "1" -> true
                "0" -> false
                else -> Default.enabled
            }
            // For example, `2500` clamps to 1000, while `1.5` fails toIntOrNull and yields 10.
            val permille = map["perf.sample.prod_permille"]?.trim()?.toIntOrNull()
                ?.coerceIn(0, 1000) ?: Default.prodPermille
            return PerfSampleConfig(enabled, permille)
        }
    }
}
