package com.yy.myuko.shared.data.perf

/**
 * A remote perf switch: on unless its key reads exactly `"0"`, and always off when the debug
 * override turned it off.
 */
private fun remoteSwitchOn(configs: Map<String, String>?, key: String, debugOff: Boolean): Boolean =
    !debugOff && configs?.get(key)?.trim() != "0"

/** Pausing hidden animated images (`perf.anim.enabled`). */
object PerfAnimSwitch {
    fun enabled(configs: Map<String, String>?, debugOff: Boolean): Boolean =
        remoteSwitchOn(configs, "perf.anim.enabled", debugOff)
}

/** The cheaper wave drawing (`perf.wave_draw.enabled`); [active] is what the drawing reads. */
object PerfWaveDrawSwitch {
    @Volatile
    var active: Boolean = true

    fun enabled(configs: Map<String, String>?, debugOff: Boolean): Boolean =
        remoteSwitchOn(configs, "perf.wave_draw.enabled", debugOff)
}

/** The lower frame rate of the wave animation (`perf.wave_lowfps.enabled`). */
object PerfWaveLowFpsSwitch {
    @Volatile
    var active: Boolean = true

    fun enabled(configs: Map<String, String>?, debugOff: Boolean): Boolean =
        remoteSwitchOn(configs, "perf.wave_lowfps.enabled", debugOff)
}

/** Idling the danmaku renderer while nothing is on screen (`perf.danmaku_idle.enabled`). */
object PerfDanmakuIdleSwitch {
    @Volatile
    var active: Boolean = true

    fun enabled(configs: Map<String, String>?, debugOff: Boolean): Boolean =
        remoteSwitchOn(configs, "perf.danmaku_idle.enabled", debugOff)
}

/** The device-tiered image memory cache (`perf.imgcache.enabled`). */
object PerfImgCacheSwitch {
    fun enabled(configs: Map<String, String>?, debugOff: Boolean): Boolean =
        remoteSwitchOn(configs, "perf.imgcache.enabled", debugOff)
}

/**
 * The player's stall edge on MAO streams: `player.mao_stall_edge.enabled` (`"1"` on, anything
 * else off) and `player.mao_stall_edge_ms` (200..10000, default 1500).
 */
object MaoStallEdgeSwitchLoader {
    @Volatile
    var enabled: Boolean = false
        private set

    @Volatile
    var edgeMs: Long = DEFAULT_EDGE_MS
        private set

    /** Applies [configs] and answers the enabled flag and the edge in ms. */
    fun apply(configs: Map<String, String>?): Pair<Boolean, Long> {
        enabled = configs?.get("player.mao_stall_edge.enabled")?.trim() == "1"
        edgeMs = configs?.get("player.mao_stall_edge_ms")?.trim()?.toLongOrNull()?.coerceIn(200L, 10_000L) ?: DEFAULT_EDGE_MS
        return enabled to edgeMs
    }

    private const val DEFAULT_EDGE_MS = 1_500L
}

/** Whether the periodic perf sampler runs this session, and how often. */
object PerfSampleGate {
    const val INTERVAL_MS = 30_000L

    /**
     * The sampling interval, or null for no sampling: a debug build always samples, a debug
     * override decides next, then the remote switch and the per-mille [roll] (0..999).
     */
    fun intervalMs(debugBuild: Boolean, override: Boolean?, config: PerfSampleConfig, roll: Int): Long? = when {
        debugBuild -> INTERVAL_MS
        override != null -> INTERVAL_MS.takeIf { override }
        !config.enabled -> null
        roll < config.prodPermille -> INTERVAL_MS
        else -> null
    }
}

/** Debug switch of the background trace; off outside debug tooling. */
object BgTraceDebug {
    fun enabled(): Boolean = false
}

/** Ad load backoff: a debug override wins over the remote switch. */
object AdBackoffSwitch {
    fun enabled(debug: Boolean?, remote: Boolean): Boolean = debug ?: remote
}
