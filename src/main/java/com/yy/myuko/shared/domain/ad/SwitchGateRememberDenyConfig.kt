/*
 * Builds the time-limited remember-deny settings from a flat string config map, falling back to
 * Default for each key.
 */
package com.yy.myuko.shared.domain.ad

/** "不再询问"限时记忆参数。 */
public data class SwitchGateRememberDenyConfig(
    /** "不再询问"限时记忆的总开关。 */
    val enabled: Boolean,
    val maxAgeMs: Long,
) {
    public companion object {
        public val Default: SwitchGateRememberDenyConfig = SwitchGateRememberDenyConfig(
            enabled = true,
            maxAgeMs = 10 * 60_000L,
        )

        public fun fromConfigs(configs: Map<String, String>): SwitchGateRememberDenyConfig {
            // Only a trimmed "1" or "0" counts; anything else keeps Default.enabled.
            val enabled = when (configs["ad.switch_gate.remember_deny.enabled"]?.trim()) {
                "1" -> true
                "0" -> false
                else -> Default.enabled
            }
            // A missing or non-numeric value falls back to Default's 600 s; only an upper cap
            // applies, so "100000" becomes 86_400 s, which is 86_400_000 ms.
            val seconds = (configs["ad.switch_gate.remember_deny.seconds"]?.trim()?.toLongOrNull()
                ?: (Default.maxAgeMs / 1_000L))
                .coerceAtMost(86_400L)  // 上限 1 天
            return SwitchGateRememberDenyConfig(enabled, seconds * 1_000L)
        }
    }
}
