package com.yy.myuko.feature.danmaku.dfm

/**
 * Holds the hit snapshot of a DFM view, published by the draw thread and read by hit tests on the
 * main thread. A hard [clear] drops it; a [softClear] (an idle blank frame) only hides it and keeps
 * it for [SOFT_KEEP_MS] after its last drawn frame, so a frame drawn right after the blank one still
 * finds its positions and velocities.
 */
internal class DfmHitSnapshotHolder {
    @Volatile
    private var current: DfmHitSnapshot = DfmHitSnapshot.EMPTY

    @Volatile
    private var softCleared: DfmHitSnapshot = DfmHitSnapshot.EMPTY

    @Volatile
    private var softClearedAtMs: Long = 0L

    /** The last published snapshot, as drawn (not extrapolated). */
    val raw: DfmHitSnapshot
        get() = current

    /**
     * The snapshot at [timeMillis]: moved on by the danmaku velocities unless [paused]; a soft-cleared
     * snapshot still counts for [SOFT_KEEP_MS] after its last drawn frame.
     */
    fun at(timeMillis: Long, paused: Boolean): DfmHitSnapshot {
        val snapshot = current.takeIf { it.entries.isNotEmpty() }
            ?: softCleared.takeIf { it.entries.isNotEmpty() && timeMillis - softClearedAtMs <= SOFT_KEEP_MS }
            ?: return DfmHitSnapshot.EMPTY
        return if (paused) snapshot else snapshot.advancedTo(timeMillis)
    }

    /** Whether there are hit targets at [timeMillis]. */
    fun hasAt(timeMillis: Long): Boolean = at(timeMillis, paused = true).entries.isNotEmpty()

    /** Publishes [snapshot], drawn at [nowMs]; a soft-cleared one is dropped. */
    @Suppress("UNUSED_PARAMETER")
    fun publish(snapshot: DfmHitSnapshot, nowMs: Long) {
        current = snapshot
        softCleared = DfmHitSnapshot.EMPTY
    }

    /** The drawn frame at [nowMs] matched the snapshot: it stands still, so it is kept at that time with no velocity. */
    fun touch(nowMs: Long) {
        val snapshot = current
        if (snapshot.entries.isEmpty()) return
        current = DfmHitSnapshot(snapshot.entries, nowMs)
    }

    /** Drops the snapshot; true when there was one. */
    fun clear(): Boolean {
        val had = current.entries.isNotEmpty() || softCleared.entries.isNotEmpty()
        current = DfmHitSnapshot.EMPTY
        softCleared = DfmHitSnapshot.EMPTY
        return had
    }

    /** Hides the snapshot after an idle blank frame, keeping it for a short while. */
    fun softClear() {
        val snapshot = current
        if (snapshot.entries.isEmpty()) return
        softCleared = snapshot
        softClearedAtMs = snapshot.frameTimeMs
        current = DfmHitSnapshot.EMPTY
    }

    private companion object {
        const val SOFT_KEEP_MS = 300L
    }
}
