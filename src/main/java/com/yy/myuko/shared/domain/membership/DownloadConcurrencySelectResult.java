/*
 * Result of a download-concurrency choice. A caller gets either Selected, which carries the chosen
 * value, or OverLimit, which carries currentMax, and tells them apart with instanceof. Both
 * variants are immutable and compare by their single int, so equal results are interchangeable.
 */
package com.yy.myuko.shared.domain.membership;

import androidx.compose.runtime.internal.StabilityInferred;

public interface DownloadConcurrencySelectResult {

    /**
     * Variant carrying currentMax. Equality and hash depend on that int alone, so OverLimit(3)
     * equals any other OverLimit(3). Because equals checks the class first, it never equals a
     * Selected(3).
     */
    @StabilityInferred(parameters = 1)
    public final class OverLimit implements DownloadConcurrencySelectResult {
        public final int getCurrentMax() {
            return this.currentMax;
        }

        public OverLimit(int currentMax) {
            this.currentMax = currentMax;
        }

        private final int currentMax;

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof OverLimit)) return false;

            OverLimit that = (OverLimit) other;
            return this.currentMax == that.currentMax;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(this.currentMax);
        }

        @Override
        public String toString() {
            return "OverLimit(" +
                "currentMax=" + this.currentMax +
                ")";
        }
    }


    /**
     * Variant carrying the picked value. Like OverLimit, it is equal only to another Selected
     * holding the same int.
     */
    @StabilityInferred(parameters = 1)
    public final class Selected implements DownloadConcurrencySelectResult {
        public Selected(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        private final int value;

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Selected)) return false;

            Selected that = (Selected) other;
            return this.value == that.value;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "Selected(" +
                "value=" + this.value +
                ")";
        }
    }
}
