/*
 * Immutable pair of flags describing a cast screen check after a session is lost: whether the
 * screen should exit, and whether a connection was seen since it opened. Both flags take part in
 * equality and hashing.
 */
package com.yy.myuko.shared.presentation.screen.cast;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class CastScreenSessionLossCheck {
    private final boolean connectedSinceOpen;
    private final boolean shouldExit;

    /**
     * The first argument is shouldExit, the reverse of the field declaration order, and swapping
     * the two booleans still compiles.
     */
    public CastScreenSessionLossCheck(boolean shouldExit, boolean connectedSinceOpen) {
        this.shouldExit = shouldExit;
        this.connectedSinceOpen = connectedSinceOpen;
    }

    public final boolean getConnectedSinceOpen() {
        return this.connectedSinceOpen;
    }

    public final boolean getShouldExit() {
        return this.shouldExit;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CastScreenSessionLossCheck)) {
            return false;
        }
        CastScreenSessionLossCheck castScreenSessionLossCheck = (CastScreenSessionLossCheck) obj;
        return this.shouldExit == castScreenSessionLossCheck.shouldExit && this.connectedSinceOpen == castScreenSessionLossCheck.connectedSinceOpen;
    }

    /**
     * For example, shouldExit=true and connectedSinceOpen=false give 1231*31+1237 = 39398.
     */
    public int hashCode() {
        return (Boolean.hashCode(this.shouldExit) * 31) + Boolean.hashCode(this.connectedSinceOpen);
    }

    public String toString() {
        return "CastScreenSessionLossCheck(shouldExit=" + this.shouldExit + ", connectedSinceOpen=" + this.connectedSinceOpen + ')';
    }
}
