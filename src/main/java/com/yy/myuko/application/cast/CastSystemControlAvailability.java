/*
 * Immutable value holding four flags for which playback controls are available: toggling play and
 * pause, seeking, and moving to the previous or next item. Equality, hashing and toString all
 * cover the four flags, so two instances with the same flags compare equal.
 */
package com.yy.myuko.application.cast;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(
   parameters = 1
)
public final class CastSystemControlAvailability {
    private final boolean canTogglePlayback;
    private final boolean canSeek;
    private final boolean canGoPrevious;
    private final boolean canGoNext;

    public CastSystemControlAvailability(boolean canTogglePlayback, boolean canSeek, boolean canGoPrevious, boolean canGoNext) {
        this.canTogglePlayback = canTogglePlayback;
        this.canSeek = canSeek;
        this.canGoPrevious = canGoPrevious;
        this.canGoNext = canGoNext;
    }

    public final boolean getCanTogglePlayback() {
        return this.canTogglePlayback;
    }

    public final boolean getCanSeek() {
        return this.canSeek;
    }

    public final boolean getCanGoPrevious() {
        return this.canGoPrevious;
    }

    public final boolean getCanGoNext() {
        return this.canGoNext;
    }

    public String toString() {
        return "CastSystemControlAvailability(canTogglePlayback=" + this.canTogglePlayback + ", canSeek=" + this.canSeek + ", canGoPrevious=" + this.canGoPrevious + ", canGoNext=" + this.canGoNext + ")";
    }

    public int hashCode() {
        // Folds the flags as h = h*31 + Boolean.hashCode(flag), where Boolean.hashCode gives 1231
        // for true and 1237 for false; with all four flags false the result is
        // ((1237*31+1237)*31+1237)*31+1237 = 38079808.
        return ((((Boolean.hashCode(this.canTogglePlayback) * 31 + Boolean.hashCode(this.canSeek)) * 31 + Boolean.hashCode(this.canGoPrevious)) * 31 + Boolean.hashCode(this.canGoNext)));
    }

    /**
     * Compares the flags in declaration order and returns false at the first mismatch; null and
     * other types fail the instanceof check.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CastSystemControlAvailability)) {
            return false;
        }
        CastSystemControlAvailability availability = (CastSystemControlAvailability)other;
        if (this.canTogglePlayback != availability.canTogglePlayback) {
            return false;
        }
        if (this.canSeek != availability.canSeek) {
            return false;
        }
        if (this.canGoPrevious != availability.canGoPrevious) {
            return false;
        }
        return this.canGoNext == availability.canGoNext;
    }
}
