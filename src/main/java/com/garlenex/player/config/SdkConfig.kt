package com.garlenex.player.config

import com.garlenex.player.engine.EngineType

/** Runtime configuration of the player SDK; [ConfigManager] holds the current one. */
data class SdkConfig(
    val configVersion: String = "",
    /** Share of the measured bandwidth ABR may use. */
    val abrSafetyFactor: Float = 0.8f,
    val deviceBlacklist: List<String> = emptyList(),
    val featureFlags: Map<String, Boolean> = emptyMap(),
    val noiseDomains: List<String> = emptyList(),
    val cdnDomains: List<String> = emptyList(),
    val honeypotDomains: List<String> = emptyList(),
    val keyAcquirePath: String = "",
    val metricsReportPath: String = "",
    val mmtlsHost: String = "",
    val appId: String = "",
    val addressingInitConfigB64: String = "",
    val addressingAppId: String = "",
    val engineFallbackEnabled: Boolean = true,
    val enabledEngines: Set<EngineType> = setOf(EngineType.MAO, EngineType.MEDIA3, EngineType.IJK),
    val disabledEngines: Set<EngineType> = emptySet(),
    val softwareSpeed: Boolean = false,
    val softwareSpeedAlgo: String = "",
    /** Urls starting with this pass the P2P host filter; empty lets none through that way. */
    val p2pFilterBypassPrefix: String = "",
) {
    /** Engines the selector may pick. */
    val allowedEngines: Set<EngineType>
        get() = enabledEngines - disabledEngines
}
