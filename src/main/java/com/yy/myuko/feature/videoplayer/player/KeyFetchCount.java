/*
 * Immutable value pairing a fetch count with the time in milliseconds at which the last fetch
 * ended, compared and hashed field by field.
 */
package com.yy.myuko.feature.videoplayer.player;

final class KeyFetchCount {
    private final int count;
    private final long lastEndedAtMs;

    public KeyFetchCount(int count, long lastEndedAtMs) {
        this.count = count;
        this.lastEndedAtMs = lastEndedAtMs;
    }

    public final int getCount() {
        return this.count;
    }

    public final long getLastEndedAtMs() {
        return this.lastEndedAtMs;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyFetchCount)) {
            return false;
        }
        KeyFetchCount keyFetchCount = (KeyFetchCount) obj;
        if (this.count != keyFetchCount.count) {
            return false;
        }
        // Both fields must match, so the same count with a different end time is not equal.
        return this.lastEndedAtMs == keyFetchCount.lastEndedAtMs;
    }

    public int hashCode() {
        // Multiplies the count hash by 31 and adds the time hash, covering the same fields as
        // equals so equal values hash alike.
        return (Integer.hashCode(this.count) * 31) + Long.hashCode(this.lastEndedAtMs);
    }

    public String toString() {
        return "KeyFetchCount(count=" + this.count + ", lastEndedAtMs=" + this.lastEndedAtMs + ")";
    }
}
