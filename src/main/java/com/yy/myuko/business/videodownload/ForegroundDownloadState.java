/*
 * Immutable snapshot of foreground download status: whether any download is active, how many are
 * active, and a progress percentage. Equality, hashing and toString cover all three fields.
 */
package com.yy.myuko.business.videodownload;

public final class ForegroundDownloadState {
    private final boolean hasActive;
    private final int activeCount;
    private final int progressPercent;

    /**
     * Values are stored as given, so hasActive and activeCount are not checked against each other
     * and progressPercent is not clamped to 0..100.
     */
    public ForegroundDownloadState(boolean hasActive, int activeCount, int progressPercent) {
        this.hasActive = hasActive;
        this.activeCount = activeCount;
        this.progressPercent = progressPercent;
    }

    public final boolean getHasActive() {
        return this.hasActive;
    }

    public final int getActiveCount() {
        return this.activeCount;
    }

    public final int getProgressPercent() {
        return this.progressPercent;
    }

    public String toString() {
        return "ForegroundDownloadState(hasActive=" + this.hasActive + ", activeCount=" + this.activeCount + ", progressPercent=" + this.progressPercent + ")";
    }

    /**
     * Integer.hashCode is the value itself, so hasActive false, count 2 and progress 50 give
     * (1237*31+2)*31+50 = 1188869.
     */
    public int hashCode() {
        return ((Boolean.hashCode(this.hasActive) * 31 + Integer.hashCode(this.activeCount)) * 31 + Integer.hashCode(this.progressPercent));
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ForegroundDownloadState)) {
            return false;
        }
        ForegroundDownloadState state = (ForegroundDownloadState)other;
        if (this.hasActive != state.hasActive) {
            return false;
        }
        if (this.activeCount != state.activeCount) {
            return false;
        }
        return this.progressPercent == state.progressPercent;
    }
}
