package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.media.AudioManager

/**
 * The audio side of the engine diagnostics: the output's sample rate and buffer size (read once
 * per process by [prime]) and the player settings that change how audio is produced.
 */
internal object AudioDiagProbe {
    @Volatile
    private var device: String? = null

    /** Reads the output properties once; a failing read leaves them unknown. */
    fun prime(context: Context) {
        if (device != null) return
        device = runCatching {
            val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val rate = audio?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) ?: "-"
            val frames = audio?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) ?: "-"
            "rate=$rate frames=$frames"
        }.getOrNull() ?: "rate=- frames=-"
    }

    /** One line of `key=value` pairs; an unknown value reads "-". */
    fun compose(
        context: Context,
        softwareSpeedEnabled: Boolean?,
        softwareSpeedAlgo: String?,
        enginePreference: String?,
        directOutEnabled: Boolean?,
        directOutHealth: String?,
        renderMode: String?,
    ): String {
        prime(context)
        fun Boolean?.flag(): String = when (this) {
            true -> "1"
            false -> "0"
            null -> "-"
        }
        return listOf(
            device ?: "rate=- frames=-",
            "sw_speed=${softwareSpeedEnabled.flag()}",
            "sw_algo=${softwareSpeedAlgo?.takeIf { it.isNotBlank() } ?: "-"}",
            "engine_pref=${enginePreference ?: "-"}",
            "direct_out=${directOutEnabled.flag()}",
            "direct_health=${directOutHealth ?: "-"}",
            "render_mode=${renderMode ?: "-"}",
        ).joinToString(" ")
    }
}
