/*
 * Converts each frame's PTS into a wall-clock due time on a vsync grid, with dueNanos as the only
 * public entry point. dueNanos first computes the anchored estimate dueNs + (pts −
 * anchorPts)·1e6/spdMilli, then resets state when the speed, the anchor or the vsync period
 * changes, or when PTS goes backward. Forward PTS values fill a 15-slot run; a run of evenly
 * spaced values seeds a least-squares fit of frame index against PTS. lockedDue then paces frames
 * from that fit, a chosen grid bias and holdSide's per-cycle memory. Any failed check unlocks, and
 * the frame falls back to snapToVsync.
 */
package com.garlenex.player.engine.mao

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Display pacer: turns a frame's PTS into the wall-clock instant it should be shown.
 *
 * Until a steady cadence is seen it returns the anchored PTS reconstruction snapped to the
 * vsync grid. Once a full run of evenly spaced PTS values has been collected it fits a line
 * (frame index → PTS) and paces frames on a biased vsync grid derived from that fit.
 */
class FramePacer {
    /**
     * Filled by accumulate; once full, the oldest value is shifted out so the run always holds the
     * latest consecutive PTS values.
     */
    private val runPts = LongArray(15) // µs, most recent consecutive PTS values
    private var runN = 0
    private var basePtsUs = 0L
    /**
     * Least-squares sums, seeded by lockFromRun and extended only by refit calls in lockedDue.
     */
    private var sumX = 0.0; private var sumY = 0.0; private var sumXX = 0.0; private var sumXY = 0.0
    private var sumN = 0.0 // x = frame index, y = pts - basePtsUs (µs)
    private var isLocked = false
    /**
     * The vsync interval in effect at lock time; a later interval more than 1% away invalidates
     * the lock.
     */
    private var lockPeriodNs = 0L
    /**
     * Wall-clock time of basePtsUs under the anchoring used at lock time; a drift relock moves it.
     */
    private var lockAnchorNs = 0L
    private var lastSmoothNs = 0L
    /**
     * Fraction of a vsync added before rounding to a slot; chooseLockBias keeps it within [-0.5,
     * 0.5].
     */
    private var bias = 0.0
    /**
     * Set on lock and on drift relock, so that the next lockedDue call runs pickBias.
     */
    private var needBias = false

    private var lockMargin = 0.0

    /**
     * Long.MIN_VALUE means no frame has been seen yet, which also suppresses invalidation on the
     * first call.
     */
    private var lastPtsUs = Long.MIN_VALUE
    private var prevAnchorPtsUs = Long.MIN_VALUE
    private var cycleBeats = 0L
    private var lockCycle = 1
    /**
     * Long.MIN_VALUE marks an empty slot; pickBias clears every slot because the cycle length may
     * change.
     */
    private val holdIdx = LongArray(12) { Long.MIN_VALUE } // one slot per cycle position; the cycle is at most 12
    private val holdDue = LongArray(12)

    /**
     * Cleared at the start of every dueNanos call, so it only describes the latest call.
     */
    var lastEvent: String? = null
        private set
    val locked: Boolean get() = isLocked
    val lockBias: Double get() = if (isLocked) bias else 0.0
    @Volatile private var resetWhy: String? = null
    fun requestReset(why: String) { resetWhy = why }
    private fun clearRun() { runN = 0 }

    private fun accumulate(pts: Long) {
        if (runN == 15) { System.arraycopy(runPts, 1, runPts, 0, 14); runN-- }
        runPts[runN++] = pts
    }

    private fun addSample(x: Double, y: Double) {
        sumN += 1; sumX += x; sumY += y; sumXX += x * x; sumXY += x * y
    }

    /**
     * Returns 0 with fewer than two samples or a degenerate x spread, and lockedDue treats a slope
     * that is not positive as an unlock.
     */
    private fun slopeUs(): Double {
        val den = sumN * sumXX - sumX * sumX
        return if (sumN >= 2 && den > 0.0) (sumN * sumXY - sumX * sumY) / den else 0.0
    }

    private fun interceptUs(slope: Double): Double = if (sumN > 0) (sumY - slope * sumX) / sumN else 0.0

    private fun unlock(why: String) {
        if (!isLocked) return
        isLocked = false
        bias = 0.0
        lastEvent = "PACE unlock why=$why"
    }

    /**
     * Every step must lie within 1000 µs of the run's mean step; a mean that is not positive
     * rejects the run.
     */
    private fun runMatches(): Boolean {
        val span = runPts[runN - 1] - runPts[0]
        val period = span.toDouble() / (runN - 1)
        if (period <= 0) return false
        for (i in 1 until runN) {
            val diff = (runPts[i] - runPts[i - 1]).toDouble()
            if (abs(diff - period) > 1000) return false
        }
        return true
    }

    /**
     * Fits the run with x = 0..count−1 and clears the run so that a later unlock starts collecting
     * from scratch.
     */
    private fun lockFromRun(dueNs: Long, anchorPts: Long, spdMilli: Long, periodNs: Long) {
        basePtsUs = runPts[0]
        sumN = 0.0; sumX = 0.0; sumY = 0.0; sumXX = 0.0; sumXY = 0.0
        val count = runN
        for (i in 0 until count) {
            addSample(i.toDouble(), (runPts[i] - basePtsUs).toDouble())
        }
        isLocked = true
        lockPeriodNs = periodNs
        // spdMilli = 1000 means normal speed, so µs·1e6/1000 gives ns. Example: dueNs = 1e9,
        // anchorPts = 0, basePtsUs = 500000 gives 1.5e9 ns.
        lockAnchorNs = dueNs + (basePtsUs - anchorPts) * 1_000_000L / spdMilli
        clearRun()
        needBias = true
    }

    private fun lockedDue(
        ptsUs: Long, dueNs: Long, anchorPts: Long, spdMilli: Long, basePaceNs: Long, vsyncNs: Long, refit: Boolean,
    ): Long? {
        val slope = slopeUs()
        if (slope <= 0.0) { unlock("slope"); return null }
        val intercept = interceptUs(slope)
        val y = (ptsUs - basePtsUs).toDouble()
        // Finds the nearest fitted frame index; a residual over 1000 µs breaks the lock.
        val x = Math.round((y - intercept) / slope).toDouble()
        val fitY = intercept + x * slope
        if (abs(y - fitY) > 1000.0) { unlock("mismatch"); return null }
        // Shift between the current anchoring and the one the lock was taken with.
        val anchorShift = dueNs + (basePtsUs - anchorPts) * 1_000_000L / spdMilli - lockAnchorNs
        // Anchor jumps beyond 20 ms cannot be absorbed, so pacing falls back to warm-up.
        if (abs(anchorShift) > 20_000_000L) { unlock("jump"); return null }
        val rawDue = dueNs + (ptsUs - anchorPts) * 1_000_000L / spdMilli
        // Only new forward frames absorb drift, and only above a quarter vsync (about 4.17 ms at
        // 60 Hz); smaller shifts are ignored.
        if (refit && abs(anchorShift) > vsyncNs * 0.25) {
            lockAnchorNs += anchorShift
            needBias = true
            lastEvent = String.format(Locale.ROOT, "PACE relock why=drift d=%.1fms", anchorShift / 1e6)
        }
        val smoothNs = lockAnchorNs + (fitY * 1e6 / spdMilli.toDouble()).roundToLong()
        // Guards against a fit that has wandered more than 20 ms from the anchored estimate.
        if (abs(smoothNs - rawDue) > 20_000_000L) { unlock("drift"); return null }
        lastSmoothNs = smoothNs
        val framePeriodNs = slope * 1e6 / spdMilli.toDouble()
        // Repeated frames and the lock call itself pass refit = false; during the lock call the
        // run points are already in the sums.
        if (refit) addSample(x, y)
        if (needBias) pickBias(smoothNs, basePaceNs, vsyncNs, framePeriodNs)
        // Adding 0.5 + bias before floor rounds the phase to the slot picked by the biased grid.
        val slots = floor((smoothNs - basePaceNs) / vsyncNs.toDouble() + 0.5 + bias).toLong()
        return holdSide(x.toLong(), smoothNs + bias * vsyncNs, basePaceNs + slots * vsyncNs, basePaceNs, vsyncNs)
    }

    private fun pickBias(smoothNs: Long, basePaceNs: Long, vsyncNs: Long, framePeriodNs: Double) {
        needBias = false
        val vsync = vsyncNs.toDouble()
        val ratio = framePeriodNs / vsync
        val (chosenBias, margin) = chooseLockBias((smoothNs - basePaceNs) / vsync, ratio)
        bias = chosenBias
        lockMargin = margin
        lockCycle = cycleLength(ratio)
        // Example: 24 fps on 60 Hz gives ratio 2.5 and cycle 2, so cycleBeats = 5.
        cycleBeats = Math.round(lockCycle * ratio)
        holdIdx.fill(Long.MIN_VALUE)
        val marginMs = lockMargin * vsync / 1e6
        val prev = lastEvent
        // After a drift relock the event already holds the relock text, so only the new bias and
        // margin are appended.
        lastEvent = if (prev == null) {
            String.format(
                Locale.ROOT, "PACE lock fps=%.3f r=%.4f bias=%.3f margin=%.2fms",
                1e9 / framePeriodNs, ratio, bias, marginMs,
            )
        } else {
            prev + String.format(Locale.ROOT, " bias=%.3f margin=%.2fms", bias, marginMs)
        }
    }

    /**
     * Keeps a frame on the same grid slot as the frame one cycle before it, as long as that
     * slot stays within 0.6 vsync of the frame's smoothed due time.
     */
    private fun holdSide(index: Long, dueNs: Double, granted: Long, base: Long, slot: Long): Long {
        val idx = Math.floorMod(index, lockCycle.toLong()).toInt()
        val prevIndex = holdIdx[idx]
        val due: Long
        // Reuses the stored slot only if it is not in the future and at most two cycles old.
        if (prevIndex != Long.MIN_VALUE && index >= prevIndex && index - prevIndex <= lockCycle * 2L) {
            // Integer division counts whole cycles. Example: cycle 2, beats 5, index gap 2 gives
            // the previous due plus 5 vsyncs.
            val target = (holdDue[idx] + (index - prevIndex) / lockCycle * cycleBeats * slot - base).toDouble()
            val sticky = base + Math.round(target / slot.toDouble()) * slot
            // Stays on the sticky slot while it is within 0.6 vsync; otherwise it takes the
            // freshly rounded slot.
            due = if (abs(dueNs - sticky) <= slot * 0.6) sticky else granted
        } else {
            due = granted
        }
        holdIdx[idx] = index
        holdDue[idx] = due
        return due
    }

    fun dueNanos(
        ptsUs: Long, dueNs: Long, anchorPts: Long, spdMilli: Long, basePaceNs: Long, vsyncNs: Long,
    ): Long {
        lastEvent = null
        val warmupDue = dueNs + (ptsUs - anchorPts) * 1_000_000L / spdMilli
        // Without a vsync grid, no pacing is possible and the anchored estimate is returned
        // unchanged.
        if (basePaceNs == 0L || vsyncNs <= 0L) { unlock("novsync"); return warmupDue }

        // Applies a reset requested through the volatile field exactly once.
        resetWhy?.let { resetWhy = null; unlock(it); clearRun() }
        val invalidation = when {
            lastPtsUs == Long.MIN_VALUE -> null
            spdMilli != prevSpdMilli -> "speed"
            anchorPts != prevAnchorPtsUs -> "reanchor"
            // Example: lockPeriodNs = 16,666,667 invalidates once vsync differs by more than about
            // 166,667 ns.
            isLocked && abs(vsyncNs - lockPeriodNs) * 100L > lockPeriodNs -> "period"
            else -> null
        }
        if (invalidation != null) { unlock(invalidation); clearRun() }
        val prevPts = lastPtsUs
        // A repeat of the same frame neither advances the run nor refits.
        val repeated = ptsUs == prevPts && anchorPts == prevAnchorPtsUs && spdMilli == prevSpdMilli
        prevAnchorPtsUs = anchorPts
        prevSpdMilli = spdMilli
        if (repeated) {
            if (isLocked) {
                lockedDue(ptsUs, dueNs, anchorPts, spdMilli, basePaceNs, vsyncNs, false)?.let { return it }
            }
            return snapToVsync(warmupDue, basePaceNs, vsyncNs)
        }
        val forward = prevPts == Long.MIN_VALUE || ptsUs > prevPts
        lastPtsUs = ptsUs
        if (!forward) { unlock("backward"); clearRun() }
        if (isLocked) {
            lockedDue(ptsUs, dueNs, anchorPts, spdMilli, basePaceNs, vsyncNs, true)?.let { return it }
            // lockedDue returned null after unlocking, so the run is rebuilt from this frame
            // onward.
            clearRun()
        }
        accumulate(ptsUs)
        // A lock is tried only on a full run of 15 frames.
        val grid = if (runN >= 15 && runMatches()) {
            lockFromRun(dueNs, anchorPts, spdMilli, vsyncNs)
            lockedDue(ptsUs, dueNs, anchorPts, spdMilli, basePaceNs, vsyncNs, false)
        } else null
        return grid ?: snapToVsync(warmupDue, basePaceNs, vsyncNs)
    }

    /**
     * Starts at 0; it is compared only after the first frame, because lastPtsUs is checked first.
     */
    private var prevSpdMilli = 0L

    companion object {
        /**
         * Distance from the nearest rounding edge (fraction 0.5), minimised over every frame
         * position in the cycle.
         */
        private fun minDistance(phase: Double, ratio: Double, cycle: Int, bias: Double): Double {
            var best = Double.MAX_VALUE
            for (i in 0 until cycle) {
                val x = i * ratio + phase + bias
                val distance = 0.5 - abs(x - Math.round(x))
                if (distance < best) best = distance
            }
            return best
        }

        /**
         * Nearest whole number of vsyncs; invalid input yields 0.
         */
        internal fun beatsOf(durationNs: Long, vsyncNs: Long): Int {
            if (vsyncNs > 0L && durationNs >= 0L) {
                return Math.round(durationNs.toDouble() / vsyncNs).toInt()
            }
            return 0
        }

        /**
         * Returns null on unusable input. A ratio within 0.05 of an integer requires that exact
         * count; otherwise floor or ceiling is accepted. Example: 41.708 ms at 16.667 ms gives
         * ratio 2.5025, so 2 or 3 beats.
         */
        internal fun cadenceAllowed(beats: Int, frameMs: Double?, vsyncNs: Long): Boolean? {
            if (frameMs != null && !(frameMs <= 0.0) && vsyncNs > 0L) {
                val ratio = frameMs * 1e6 / vsyncNs
                val rounded = Math.round(ratio)
                if (abs(ratio - rounded) <= 0.05) {
                    return beats.toLong() == rounded
                }
                val lower = floor(ratio).toLong()
                return beats.toLong() == lower || beats.toLong() == lower + 1L
            }
            return null
        }

        /** Picks the grid bias (and its margin) that keeps every frame of the cycle furthest from a rounding edge. */
        internal fun chooseLockBias(phase: Double, ratio: Double): Pair<Double, Double> {
            val cycle = cycleLength(ratio)
            val frac = phase - Math.round(phase)
            var best = -1.0
            var chosen = 0.0
            for (k in 0 until 64) {
                // Tests 64 biases spaced 1/64 vsync apart, offset so that one candidate cancels
                // the current phase fraction.
                val raw = -frac + k.toDouble() / 64
                var candidate = raw - Math.round(raw)
                if (candidate >= 0.5) candidate -= 1.0
                val distance = minDistance(phase, ratio, cycle, candidate)
                val tie = abs(distance - best) <= 1e-6
                val preferred = abs(candidate) < abs(chosen) - 0.001 ||
                    (abs(abs(candidate) - abs(chosen)) <= 0.001 && candidate > chosen)
                // Keeps the largest margin; on ties it prefers the smaller magnitude, then the
                // positive value.
                if (distance > 1e-6 + best || tie && preferred) {
                    chosen = candidate
                    best = distance
                }
            }
            // A bias that is nonzero but within 0.001 of zero is replaced by 0, and its margin is
            // recomputed.
            if (chosen == 0.0 || !(abs(chosen) <= 0.001)) {
                return Pair(chosen, best)
            }
            return Pair(0.0, minDistance(phase, ratio, cycle, 0.0))
        }

        /**
         * Smallest frame count whose vsync span is within 0.02 of an integer, capped at 12.
         * Example: ratio 2.5025 gives 5.005, so 2.
         */
        internal fun cycleLength(ratio: Double): Int {
            for (i in 1 until 13) {
                val x = i * ratio
                if (abs(x - Math.round(x)) <= 0.02) return i
            }
            return 12
        }

        /**
         * Rounds to the nearest grid line and returns the input unchanged when no grid exists.
         */
        internal fun snapToVsync(dueNs: Long, basePaceNs: Long, intervalNs: Long): Long {
            if (basePaceNs == 0L || intervalNs <= 0) return dueNs
            val k = Math.round((dueNs - basePaceNs).toDouble() / intervalNs)
            return basePaceNs + k * intervalNs
        }
    }
}
