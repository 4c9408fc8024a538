/*
 * Chooses which bitrate variant of a ZqmIndex to play from the meter's estimate and the current
 * buffer depth, and remembers the last choice so that moving to a higher index needs a deeper
 * buffer than staying or dropping.
 */
package com.garlenex.player.internal.abr

import android.util.Log
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.zqmf.ZqmIndex

class AbrController(private val meter: BandwidthMeter) {
    companion object {
        private const val SWITCH_UP_MIN_BUFFER_MS = 3000L
        private const val SWITCH_DOWN_FORCE_BUFFER_MS = 8000L
    }

    private var currentVariantIndex = 0

    fun selectVariant(index: ZqmIndex, bufferMs: Long): Int {
        if (!index.hasMultiBitrate || index.variants.isEmpty()) return 0
        val config = ConfigManager.getConfig()
        val bandwidth = meter.getBitrateEstimate()
        // Below 3000 ms of buffer the first variant is forced and remembered, so the next call
        // compares against index 0.
        if (bandwidth <= 0L || bufferMs < SWITCH_UP_MIN_BUFFER_MS) {
            // 无带宽估计或缓冲不足时回第一档
            currentVariantIndex = 0
            return 0
        }

        val target = bandwidth * config.abrSafetyFactor
        var bestIdx = 0
        // The last index whose bitrate fits under the target wins; e.g. a target of 1600 with
        // bitrates 500, 1200 and 2500 gives index 1.
        for (i in index.variants.indices) {
            if (target >= index.variants[i].bitrate) {
                // 升档需要足够缓冲
                if (i > currentVariantIndex && bufferMs < SWITCH_DOWN_FORCE_BUFFER_MS) {
                    continue
                }
                bestIdx = i
            }
        }
        if (bestIdx != currentVariantIndex) {
            Log.i("ZqAbr", "ABR Switch: $currentVariantIndex -> $bestIdx (BW: ${bandwidth}kbps, Buf: ${bufferMs}ms)")
            currentVariantIndex = bestIdx
        }
        return bestIdx
    }
}
