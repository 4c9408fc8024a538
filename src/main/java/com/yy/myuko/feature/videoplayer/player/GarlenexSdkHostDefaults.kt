package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.config.SdkConfig
import com.garlenex.player.engine.EngineType

/**
 * What the app, as host of the player SDK, wants in the SDK's config: the SDK's own engine
 * fallback off (the player does its own), and the MAO, MEDIA3 and IJK engines let through with
 * none disabled.
 */
internal object GarlenexSdkHostDefaults {
    private val ENGINES = setOf(EngineType.MAO, EngineType.MEDIA3, EngineType.IJK)

    fun matches(config: SdkConfig): Boolean =
        !config.engineFallbackEnabled && config.enabledEngines == ENGINES && config.disabledEngines.isEmpty()

    fun applyTo(config: SdkConfig): SdkConfig = config.copy(
        engineFallbackEnabled = false,
        enabledEngines = ENGINES,
        disabledEngines = emptySet(),
    )
}
