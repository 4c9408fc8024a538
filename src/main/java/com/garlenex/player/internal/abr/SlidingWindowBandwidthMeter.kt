/*
 * Keeps a window of recent download samples and turns them into one bitrate estimate, recomputed
 * on each recorded sample as a mean weighted by the square root of the bytes.
 */
package com.garlenex.player.internal.abr

import kotlin.math.sqrt

class SlidingWindowBandwidthMeter(private val windowSize: Int = 10) : BandwidthMeter {
    private val samples = mutableListOf<Sample>()
    private var estimate = 0L

    data class Sample(val bitrate: Long, val weight: Float)

    override fun getBitrateEstimate() = estimate

    @Synchronized
    override fun recordSample(elapsedMs: Long, bytes: Long) {
        if (elapsedMs <= 0 || bytes <= 0) return
        
        // Bits per millisecond equals kbps: 250000 bytes in 1000 ms gives 2000, weighted by
        // sqrt(250000) = 500.
        val bitrate = (bytes * 8) / elapsedMs
        val weight = sqrt(bytes.toDouble()).toFloat() // sqrt weighting
        
        samples.add(Sample(bitrate, weight))
        if (samples.size > windowSize) samples.removeAt(0)
        
        var totalWeight = 0f
        var weightedSum = 0.0
        for (s in samples) {
            totalWeight += s.weight
            weightedSum += s.bitrate * s.weight
        }
        estimate = (weightedSum / totalWeight).toLong()
    }
}
