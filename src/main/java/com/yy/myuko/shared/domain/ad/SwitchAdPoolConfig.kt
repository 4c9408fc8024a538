/*
 * Builds the switch-episode pool settings from a flat string config map, falling back to Default
 * for each key.
 */
package com.yy.myuko.shared.domain.ad

/** 换集专用广告预备池参数（ad.switch_pool.*）。 */
public data class SwitchAdPoolConfig(
    /** 换集专用广告预备池总开关。 */
    val enabled: Boolean,
    /** 预备 token 最长留存。 */
    val maxAgeMs: Long,
) {
    companion object {
        val Default: SwitchAdPoolConfig = SwitchAdPoolConfig(
            enabled = true,
            maxAgeMs = 30 * 60_000L,
        )

        fun fromConfigs(configs: Map<String, String>): SwitchAdPoolConfig {
            // Only a trimmed "1" or "0" counts; anything else keeps Default.enabled.
            val enabled = when (configs["ad.switch_pool.topup.enabled"]?.trim()) {
                "1" -> true
                "0" -> false
                else -> Default.enabled
            }
            // The value is clamped to 60..7_200 s: "30" gives 60_000 ms and "9999" gives 7_200_000
            // ms; a missing or non-numeric value gives 1_800 s, like Default.
            val maxAgeSeconds = configs["ad.switch_pool.max_age_seconds"]?.trim()?.toLongOrNull()
                ?.coerceIn(60L, 7_200L)
                ?: 30L * 60L
            return SwitchAdPoolConfig(
                enabled = enabled,
                maxAgeMs = maxAgeSeconds * 1_000L,
            )
        }
    }
}
