/*
 * Holds one on/off switch for resolve line recovery, read from a string config map.
 */
package com.yy.myuko.shared.domain.playback

// Enabled by default; the "player.resolve.line_recovery.enabled" config ("1" or "0") overrides it.
data class ResolveLineRecoveryConfig(
    val enabled: Boolean,
) {
    companion object {
        val Default: ResolveLineRecoveryConfig = ResolveLineRecoveryConfig(enabled = true)

        /**
         * Values are trimmed, so " 0 " disables it. A missing key or any other value, such as
         * "true", keeps Default.
         */
        fun fromConfigs(configs: Map<String, String>): ResolveLineRecoveryConfig {
            return ResolveLineRecoveryConfig(
                enabled = when (configs["player.resolve.line_recovery.enabled"]?.trim()) {
                    "1" -> true
                    "0" -> false
                    else -> Default.enabled
                },
            )
        }
    }
}
