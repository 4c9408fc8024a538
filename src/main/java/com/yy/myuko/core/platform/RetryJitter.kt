package com.yy.myuko.core.platform

import kotlin.random.Random

/**
 * Applies a positive jitter (`delay * [0.5, 1.0]`) using one random sample.
 * Falls back to the full delay when sampling fails.
 */
fun retryJitterMs(delayMs: Long): Long {
    // Delays of 0 or 1 ms, and negative ones, have no room to shrink and are returned unchanged.
    if (delayMs <= 1L) return delayMs

    val halfDelayMs = delayMs / 2L
    // Taking the remainder rather than halving again keeps odd delays whole: 7 gives 3 + 4, so a
    // sample of 1.0 returns exactly 7.
    val remainingDelayMs = delayMs - halfDelayMs
    val sample = runCatching { RetryJitter.source() }.getOrDefault(1.0)
    val safeSample = sample.coerceIn(0.0, 1.0)
    return halfDelayMs + (remainingDelayMs * safeSample).toLong()
}

/**
 * Applies a stable positive jitter in `delay * [0.5, 1.5)` from one random sample.
 *
 * The sample is expected in `[0.0, 1.0)`. Values outside this range are clamped;
 * a NaN sample or a failing [random] uses 0.5.
 */
fun retryJitterSymmetricMs(delayMs: Long, random: () -> Double): Long {
    if (delayMs <= 1L) return delayMs

    val sample = runCatching { random() }.getOrDefault(0.5)
    val safeSample = sample.takeUnless { it.isNaN() } ?: 0.5
    // Keeping the sample below 1.0 keeps the result under 1.5x: 1000 ms tops out at 1499.
    val clippedSample = safeSample.coerceIn(0.0, 0.999_999)
    return (delayMs.toDouble() * (0.5 + clippedSample)).toLong()
}

object RetryJitter {
    /**
     * The default yields uniform doubles in [0.0, 1.0). The field is volatile, so readers see the
     * latest assigned source.
     */
    @Volatile
    var source: () -> Double = { Random.Default.nextDouble() }
        private set
}
