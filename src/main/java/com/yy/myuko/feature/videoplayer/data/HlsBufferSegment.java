package com.yy.myuko.feature.videoplayer.data;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Buffered length of one HLS segment in milliseconds, and whether it is done.
 */
@StabilityInferred(parameters = 1)
public final class HlsBufferSegment {
    private final boolean done;
    private final long durationMs;

    /**
     * Arguments go durationMs then done; equal durations with different done flags stay unequal.
     */
    public HlsBufferSegment(long durationMs, boolean done) {
        this.durationMs = durationMs;
        this.done = done;
    }

    public final boolean getDone() {
        return this.done;
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public String toString() {
        return "HlsBufferSegment(durationMs=" + this.durationMs + ", done=" + this.done + ')';
    }

    public int hashCode() {
        return (Long.hashCode(this.durationMs) * 31) + Boolean.hashCode(this.done);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HlsBufferSegment)) {
            return false;
        }
        HlsBufferSegment hlsBufferSegment = (HlsBufferSegment) obj;
        return this.durationMs == hlsBufferSegment.durationMs && this.done == hlsBufferSegment.done;
    }
}
