package com.yy.myuko.shared.presentation.screen.episode.widget

/** The Android 12 shared-move switch: on those versions the move may step instead of animate. */
internal object SharedMoveStepA12 {
    /** Android 12 and 12L. */
    val SDK_RANGE: IntRange = 31..32

    /** Public-config key of the switch. */
    const val CONFIG_KEY: String = "shared_move_step_a12"

    /** The remote switch; on (keep the animation) unless the config turns it off. */
    fun fromConfigs(configs: Map<String, String>): Boolean =
        when (configs[CONFIG_KEY]?.trim()?.lowercase()) {
            "0", "false", "off" -> false
            else -> true
        }

    /** The switch as the public config last set it; on until a config turns it off. */
    @Volatile
    var remoteStepOn: Boolean = true
        private set

    /** Takes the switch from the public config (null: no config yet, the switch stays). */
    fun applyConfigs(configs: Map<String, String>?) {
        configs?.let { remoteStepOn = fromConfigs(it) }
    }
}
