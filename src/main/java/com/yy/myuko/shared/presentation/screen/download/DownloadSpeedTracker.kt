/*
 * Estimates download speed for each part from successive byte-count readings keyed by part ID.
 * sample keeps the last reading for each part and returns a rate or null, clearSpeeds zeroes the
 * stored rates, and retainOnly drops parts outside the active set.
 */
package com.yy.myuko.shared.presentation.screen.download

internal class DownloadSpeedTracker {
    data class Sample(
        val bytes: Long,
        val timestampMs: Long,
        val bytesPerSecond: Long,
    )

    private val samples = mutableMapOf<Long, Sample>()

    /**
     * Returns true only when at least one stored rate was nonzero, so callers can tell whether
     * anything changed.
     */
    fun clearSpeeds(): Boolean {
        var changed = false
        /**
         * Iterates over a snapshot because entries are replaced inside the loop.
         */
        samples.toList().forEach { (partId, sample) ->
            if (sample.bytesPerSecond != 0L) {
                samples[partId] = sample.copy(bytesPerSecond = 0L)
                changed = true
            }
        }
        return changed
    }

    fun retainOnly(activePartIds: Set<Long>) {
        samples.keys.retainAll(activePartIds)
    }

    fun sample(
        partId: Long,
        bytes: Long,
        timestampMs: Long,
        active: Boolean,
        nowMs: Long,
    ): Long? {
        if (!active) {
            samples.remove(partId)
            return null
        }

        val previous = samples[partId]
        // For example, going from 1,000 to 3,000 bytes over 500 ms gives 2,000 * 1000 / 500 =
        // 4,000 bytes per second.
        if (previous != null && bytes > previous.bytes && timestampMs > previous.timestampMs) {
            val elapsedMs = timestampMs - previous.timestampMs
            val bytesPerSecond = (bytes - previous.bytes) * 1000L / elapsedMs
            samples[partId] = Sample(bytes, timestampMs, bytesPerSecond)
            return bytesPerSecond
        }

        // No progress for 15 seconds: the speed drops to zero
        if (previous != null && nowMs - previous.timestampMs >= 15_000L) {
            if (previous.bytesPerSecond != 0L) {
                samples[partId] = previous.copy(bytesPerSecond = 0L)
            }
            return null
        }

        if (previous != null) {
            return previous.bytesPerSecond.takeIf { it > 0L }
        }

        // A part's first reading only sets the baseline, because a rate needs a second reading.
        samples[partId] = Sample(bytes, timestampMs, 0L)
        return null
    }

    companion object
}
