package com.yy.myuko.shared.data.behavior.gate

import com.yy.myuko.shared.data.behavior.catalog.TelemetryPoint

/**
 * Switches telemetry points on and off from the client config: [snapshotConfigs] answers at once
 * from the cached config, [run] fetches the current one through [collectConfigs]. A point whose
 * key is missing or unreadable keeps its [TelemetryPoint.defaultEnabled].
 */
class TelemetryGate(
    private val collectConfigs: suspend () -> Map<String, String>?,
    private val snapshotConfigs: () -> Map<String, String>?,
) {
    @Volatile
    private var configs: Map<String, String>? = null

    fun isEnabled(point: TelemetryPoint): Boolean {
        val current = configs ?: runCatching { snapshotConfigs() }.getOrNull()?.also { configs = it }
        return when (current?.get(point.configKey)?.trim()?.lowercase()) {
            "1", "true", "on" -> true
            "0", "false", "off" -> false
            else -> point.defaultEnabled
        }
    }

    /** Fetches the current client config once; a failed fetch keeps what the gate had. */
    suspend fun run() {
        runCatching { collectConfigs() }.getOrNull()?.let { configs = it }
    }

    companion object {
        /** The app id the channel reports carry. */
        fun defaultAppId(): String = "myuko"
    }
}
