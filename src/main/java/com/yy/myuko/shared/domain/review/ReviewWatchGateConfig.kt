/*
 * Builds the watch gate from string config entries, trimming and normalising raw values, and
 * derives the required seconds from minutes.
 */
package com.yy.myuko.shared.domain.review

/**
 * 发评观看门控配置；[requiredSeconds] = [minutes] × 60。
 */
data class ReviewWatchGateConfig(
    val enabled: Boolean = false,
    val minutes: Int = 5,
) {
    val requiredSeconds: Long get() = minutes * 60L

    companion object {
        val Default = ReviewWatchGateConfig()

        fun fromConfigs(configs: Map<String, String>): ReviewWatchGateConfig {
            // An absent or unrecognised enabled value switches the gate on, unlike Default, which
            // is off.
            return ReviewWatchGateConfig(
                enabled = parseEnabled(configs["review.watch_gate.enabled"]) ?: true,
                minutes = normalizeMinutes(configs["review.watch_gate.minutes"]),
            )
        }

        fun normalizeMinutes(raw: String?): Int {
            // Missing, non-numeric or non-positive input gives 5 minutes, and anything above 60 is
            // clamped: " 90 " becomes 60, or 3600 seconds.
            val parsed = raw?.trim()?.toIntOrNull() ?: return 5
            return when {
                parsed <= 0 -> 5
                parsed > 60 -> 60
                else -> parsed
            }
        }

        fun parseEnabled(raw: String?): Boolean? =
            when (raw?.trim()?.lowercase()) {
                "1", "true" -> true
                "0", "false" -> false
                else -> null
            }
    }
}
