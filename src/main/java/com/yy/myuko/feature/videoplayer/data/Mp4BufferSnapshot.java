/*
 * Immutable snapshot of an MP4 buffer: an epoch, total length, duration, read head and the offset
 * reached so far, compared by value over all five. getTableTag builds a tag from the epoch alone,
 * so snapshots sharing an epoch share a tag even when their positions differ.
 */
package com.yy.myuko.feature.videoplayer.data;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class Mp4BufferSnapshot {
    private final long doneUntil;
    private final long durationMs;
    private final long epoch;
    private final long readHead;
    private final long totalLength;

    /**
     * Arguments come as epoch, totalLength, durationMs, readHead, doneUntil, unlike the field
     * order; no check keeps readHead or doneUntil within totalLength.
     */
    public Mp4BufferSnapshot(long epoch, long totalLength, long durationMs, long readHead, long doneUntil) {
        this.epoch = epoch;
        this.totalLength = totalLength;
        this.durationMs = durationMs;
        this.readHead = readHead;
        this.doneUntil = doneUntil;
    }

    public final long getDoneUntil() {
        return this.doneUntil;
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final long getEpoch() {
        return this.epoch;
    }

    public final long getReadHead() {
        return this.readHead;
    }

    public final String getTableTag() {
        // The long is printed in signed decimal; e.g. epoch 7 gives "mp4/7" and epoch -3 gives
        // "mp4/-3".
        return "mp4/" + this.epoch;
    }

    public final long getTotalLength() {
        return this.totalLength;
    }

    public int hashCode() {
        // Hashes the five fields in constructor order with multiplier 31, so it agrees with
        // equals; swapping readHead and doneUntil usually changes the hash.
        return (((((((Long.hashCode(this.epoch) * 31) + Long.hashCode(this.totalLength)) * 31) + Long.hashCode(this.durationMs)) * 31) + Long.hashCode(this.readHead)) * 31) + Long.hashCode(this.doneUntil);
    }

    public String toString() {
        return "Mp4BufferSnapshot(epoch=" + this.epoch + ", totalLength=" + this.totalLength + ", durationMs=" + this.durationMs + ", " +
                "readHead=" + this.readHead + ", doneUntil=" + this.doneUntil + ')';
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Mp4BufferSnapshot)) {
            return false;
        }
        Mp4BufferSnapshot mp4BufferSnapshot = (Mp4BufferSnapshot) obj;
        return this.epoch == mp4BufferSnapshot.epoch && this.totalLength == mp4BufferSnapshot.totalLength && this.durationMs == mp4BufferSnapshot.durationMs && this.readHead == mp4BufferSnapshot.readHead && this.doneUntil == mp4BufferSnapshot.doneUntil;
    }
}
