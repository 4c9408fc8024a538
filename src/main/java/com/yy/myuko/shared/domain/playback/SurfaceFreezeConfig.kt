/*
 * Turns the flat string config map into the surface-freeze switch: fromConfigs looks up one key
 * and passes its raw value to parseEnabled, so a missing key gives the same result as Default.
 */
package com.yy.myuko.shared.domain.playback

/**
 * Runtime config switch for the surface-freeze (locked-resolution) path.
 *
 * Default is `enabled = true`; only an explicit `0`/`false` for
 * `player.surface_freeze.enabled` turns it off.
 */
data class SurfaceFreezeConfig(
    val enabled: Boolean
) {
    companion object {
        val Default = SurfaceFreezeConfig(enabled = true)

        fun fromConfigs(configs: Map<String, String>): SurfaceFreezeConfig =
            SurfaceFreezeConfig(enabled = parseEnabled(configs["player.surface_freeze.enabled"]))

        /**
         * Trimming and lowercasing first means " FALSE " reads as false, while null, "off" or "no"
         * fall to the else branch and read as true.
         */
        fun parseEnabled(configValue: String?): Boolean =
            when (configValue?.trim()?.lowercase()) {
                "0", "false" -> false
                else -> true
            }
    }
}
