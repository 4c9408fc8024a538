/*
 * Immutable package-private value that pairs a long monitor epoch with a started flag. Both fields
 * are set once in the constructor and together define equality, hashing and the text form, so two
 * instances holding the same pair are interchangeable in comparisons or as map keys.
 */
package com.yy.myuko.shared.domain.cast;

final class RemotePlaybackStart {
    private final long monitorEpoch;
    private final boolean started;

    public RemotePlaybackStart(long monitorEpoch, boolean started) {
        this.monitorEpoch = monitorEpoch;
        this.started = started;
    }

    public final long getMonitorEpoch() {
        return this.monitorEpoch;
    }

    public final boolean getStarted() {
        return this.started;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RemotePlaybackStart)) {
            return false;
        }
        RemotePlaybackStart remotePlaybackStart = (RemotePlaybackStart) other;
        if (this.monitorEpoch != remotePlaybackStart.monitorEpoch) {
            return false;
        }
        return this.started == remotePlaybackStart.started;
    }

    public int hashCode() {
        // Uses the usual 31-multiplier combination; for example, epoch 5 with started true gives
        // 5*31 + 1231 = 1386.
        return (Long.hashCode(this.monitorEpoch) * 31) + Boolean.hashCode(this.started);
    }

    public String toString() {
        return "RemotePlaybackStart(monitorEpoch=" + this.monitorEpoch + ", started=" + this.started + ")";
    }
}
