package com.yy.myuko.feature.videoplayer.data

/** Buffer-ahead estimates for MAO, which reports no buffer of its own, from the gateway's tables. */
internal object MaoBufferEstimate {
    /**
     * How far the run of downloaded segments from the start reaches past [positionMs]; null when
     * the table is empty. A playhead past the downloaded run gives 0.
     */
    fun estimateAheadMs(positionMs: Long, segments: List<HlsBufferSegment>): Long? {
        if (segments.isEmpty()) return null
        var doneEndMs = 0L
        for (segment in segments) {
            if (!segment.done) break
            doneEndMs += segment.durationMs
        }
        return (doneEndMs - positionMs.coerceAtLeast(0L)).coerceAtLeast(0L)
    }
}

/**
 * Milliseconds of MP4 media that the bytes downloaded past the read head hold. [bytesPerMs] is the
 * local rate of [Mp4LocalRate]; without it the file's mean rate is used. Null when neither is known.
 */
internal fun estimateMp4AheadMs(snapshot: Mp4BufferSnapshot, bytesPerMs: Double?): Long? {
    val rate = bytesPerMs?.takeIf { it > 0.0 }
        ?: if (snapshot.totalLength > 0L && snapshot.durationMs > 0L) {
            snapshot.totalLength.toDouble() / snapshot.durationMs
        } else {
            return null
        }
    val aheadBytes = (snapshot.doneUntil - snapshot.readHead).coerceAtLeast(0L)
    return (aheadBytes / rate).toLong()
}

/**
 * Bytes per media millisecond where the playhead is, from how far the read head moved against the
 * playhead within one gateway epoch. Null until the playhead has moved [MIN_SPAN_MS].
 */
internal class Mp4LocalRate {
    private var epoch: Long? = null
    private var startPositionMs = 0L
    private var startReadHead = 0L

    fun tick(epoch: Long?, positionMs: Long, readHead: Long?): Double? {
        if (epoch == null || readHead == null) {
            reset()
            return null
        }
        if (epoch != this.epoch || positionMs < startPositionMs || readHead < startReadHead) {
            this.epoch = epoch
            startPositionMs = positionMs
            startReadHead = readHead
            return null
        }
        val spanMs = positionMs - startPositionMs
        if (spanMs < MIN_SPAN_MS) return null
        val bytes = readHead - startReadHead
        return if (bytes > 0L) bytes.toDouble() / spanMs else null
    }

    fun reset() {
        epoch = null
        startPositionMs = 0L
        startReadHead = 0L
    }

    private companion object {
        const val MIN_SPAN_MS = 2_000L
    }
}

/**
 * Keeps the last estimate of one gateway epoch, so a tick without an estimate reads the last one
 * of the same epoch; a new epoch starts empty.
 */
internal class MaoBufferEstimateSource {
    private var epoch: Long? = null
    private var lastEstimateMs: Long? = null

    fun tick(epoch: Long?, estimateMs: Long?): Long? {
        if (epoch != this.epoch) {
            this.epoch = epoch
            lastEstimateMs = null
        }
        if (estimateMs != null) lastEstimateMs = estimateMs
        return lastEstimateMs
    }

    fun reset() {
        epoch = null
        lastEstimateMs = null
    }
}
