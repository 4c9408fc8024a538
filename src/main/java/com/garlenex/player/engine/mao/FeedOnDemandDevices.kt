package com.garlenex.player.engine.mao

import android.os.Build

/**
 * One list of platforms whose output is fed on demand, shared by every gate that asks
 * whether this device is one of them.
 *
 * A device matches when its SoC identity (Build.SOC_MODEL or Build.HARDWARE) is in [SOCS],
 * or when its exact Build.MODEL is in [MODELS].
 */
object FeedOnDemandDevices {
    /** SOC / platform identity. Matched against Build.SOC_MODEL (API 31+) and Build.HARDWARE. */
    private val SOCS: Set<String> = emptySet()

    /** Exact Build.MODEL values, lowercased. */
    private val MODELS: Set<String> = emptySet()

    fun matches(
        soc: String?,
        hardware: String?,
        model: String?,
    ): Boolean {
        // SoC and hardware are both tried and lowercased, so SOCS entries must be lowercase; a
        // null value is dropped rather than matched.
        val socMatch = listOfNotNull(soc, hardware).any { it.lowercase() in SOCS }
        val modelMatch = model != null && model.lowercase() in MODELS
        return socMatch || modelMatch
    }

    val thisDevice: Boolean by lazy {
        // Any failure while reading Build fields counts as no match, and the result is computed
        // only once per process.
        runCatching {
            matches(
                soc = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null,
                hardware = Build.HARDWARE,
                model = Build.MODEL,
            )
        }.getOrDefault(false)
    }
}
