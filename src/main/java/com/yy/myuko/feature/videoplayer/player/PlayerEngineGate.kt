/*
 * Holds the player's switches: the user's engine choice kept in shared preferences, and remote
 * config values read by key under the "player." prefix. run swaps in the whole loaded map at once,
 * so each getter reads either the defaults or the loaded configs. A getter called before run, or
 * after a failed load, gets its default. The engine choice checks the store first and uses the
 * remote "engine" token only while the user's choice is AUTO.
 */
package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import co.touchlab.kermit.Logger

/** Where the user's engine choice is kept. */
interface EnginePreferenceStore {
    fun get(): PreferredEngine

    fun set(engine: PreferredEngine)
}

/** The engine choice in the app's shared preferences. */
class AndroidEnginePreferenceStore(context: Context) : EnginePreferenceStore {
    private val prefs = context.getSharedPreferences("player_engine", Context.MODE_PRIVATE)

    /**
     * A missing key, or a token that fromToken does not match, reads as AUTO.
     */
    override fun get(): PreferredEngine =
        prefs.getString(KEY, null)?.let { PreferredEngine.fromToken(it) } ?: PreferredEngine.AUTO

    override fun set(engine: PreferredEngine) {
        prefs.edit().putString(KEY, engine.token).apply()
    }

    private companion object {
        const val KEY = "preferred_engine"
    }
}

/**
 * The player switches that come from the app's remote configs ([run] loads them; until then and
 * for a key the configs lack, the defaults hold). The user's engine choice in [preferenceStore]
 * wins over the remote default engine.
 */
class PlayerEngineGate(
    private val appConfigsProvider: suspend () -> Map<String, String>?,
    private val appId: () -> String,
    private val preferenceStore: EnginePreferenceStore,
) {
    /**
     * Volatile because run writes it from a coroutine while getters may read it on other threads;
     * it is only ever replaced whole.
     */
    @Volatile
    private var configs: Map<String, String> = emptyMap()

    /** Loads the remote configs once; a failed load keeps the defaults. */
    suspend fun run() {
        // A provider that throws or returns null leaves the previous map in place; only the thrown
        // failure is logged.
        val loaded = runCatching { appConfigsProvider() }
            .onFailure { Logger.w { "PlayerEngineGate configs failed app=${appId()}: ${it.message}" } }
            .getOrNull() ?: return
        configs = loaded
        Logger.i { "PlayerEngineGate configs loaded app=${appId()} keys=${loaded.keys.count { it.startsWith(PREFIX) }}" }
    }

    /**
     * The value is trimmed, and a blank one counts as absent, so the caller's default applies.
     */
    private fun string(key: String): String? = configs[PREFIX + key]?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Only these six spellings, in any case, are read; any other value, such as "yes", gives the
     * default.
     */
    private fun flag(key: String, default: Boolean): Boolean =
        when (string(key)?.lowercase()) {
            "1", "true", "on" -> true
            "0", "false", "off" -> false
            else -> default
        }

    /**
     * A value that is not a whole number, such as "3s", gives the default.
     */
    private fun long(key: String, default: Long): Long = string(key)?.toLongOrNull() ?: default

    fun currentPreferredEngine(): PreferredEngine {
        val user = preferenceStore.get()
        // An explicit user choice always wins, and an unrecognised remote token also gives AUTO.
        if (user != PreferredEngine.AUTO) return user
        return string("engine")?.let { PreferredEngine.fromToken(it) } ?: PreferredEngine.AUTO
    }

    fun isMedia3ForcedForUhd(): Boolean = flag("uhd_media3", false)

    fun isByterangeRouteMedia3Enabled(): Boolean = flag("byterange_media3", false)

    fun isSoftwareSpeedEnabled(): Boolean = flag("soft_speed", false)

    fun softwareSpeedAlgo(): String = string("soft_speed_algo") ?: "default"

    fun isDirectOutEnabled(): Boolean = flag("direct_out", false)

    fun directOutDenyRules(): String = string("direct_out_deny").orEmpty()

    fun directOutAllowModels(): String = string("direct_out_models").orEmpty()

    fun directOutAllowSocs(): String = string("direct_out_socs").orEmpty()

    /**
     * Only "all", in any case, picks ALL; a missing or any other value means LEGACY.
     */
    fun directOutDefault(): DirectOutDefaultPolicy =
        if (string("direct_out_default").equals("all", ignoreCase = true)) DirectOutDefaultPolicy.ALL else DirectOutDefaultPolicy.LEGACY

    /**
     * Clamped to a percentage, so "150" gives 100 and "-5" gives 0.
     */
    fun directOutRolloutPct(): Int = long("direct_out_rollout", 0L).toInt().coerceIn(0, 100)

    fun directOutWatchdogMs(): Long = long("direct_out_watchdog_ms", 3_000L)

    fun isGlPauseEnabled(): Boolean = flag("gl_pause", true)

    fun isNarrowbandGuardEnabled(): Boolean = flag("narrowband_guard", true)

    fun isAdaptiveEnabled(): Boolean = flag("adaptive", true)

    /**
     * Each field falls back to its own default, so a config may override only some of the
     * thresholds.
     */
    fun segmentStallThresholds(): SegmentStallThresholds {
        val d = SegmentStallThresholds()
        return SegmentStallThresholds(
            inFlightMs = long("stall_in_flight_ms", d.inFlightMs),
            windowMs = long("stall_window_ms", d.windowMs),
            rateFactor = string("stall_rate_factor")?.toDoubleOrNull() ?: d.rateFactor,
            lowBufferMs = long("stall_low_buffer_ms", d.lowBufferMs),
            zeroByteAcrossMs = long("stall_zero_byte_ms", d.zeroByteAcrossMs),
        )
    }

    companion object {
        /** Prefix of the player's keys in the app configs. */
        const val PREFIX = "player."
    }
}
