/*
 * Holds two immutable booleans, start and end, with equality, hashing and text form based on their
 * values. No getters are declared, so the flags can only be observed through equals, hashCode and
 * toString.
 */
package com.yy.myuko.shared.presentation.screen.skinstore;

@androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
public final class StoreFigPillsFade {
    private final boolean end;
    private final boolean start;

    /**
     * The arguments come in start, end order even though the end field is declared first. Because
     * both are boolean, swapping them at a call site still compiles.
     */
    public StoreFigPillsFade(boolean start, boolean end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object other) {
        if (this ==other) {
            return true;
        }
        if (!(other instanceof StoreFigPillsFade)) {
            return false;
        }
        StoreFigPillsFade storeFigPillsFade = (StoreFigPillsFade) other;
        if (this.start != storeFigPillsFade.start) {
            return false;
        }
        if (this.end != storeFigPillsFade.end) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so start true and end false
        // hash to 1231 * 31 + 1237 = 39398.
        return (Boolean.hashCode(this.start) * 31) + Boolean.hashCode(this.end);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("StoreFigPillsFade(start=");
        stringBuilder.append(this.start);
        stringBuilder.append(", end=");
        stringBuilder.append(this.end);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
