package com.yy.myuko.shared.domain.danmaku.model;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Decision results. Allow is a stateless singleton. Insufficient carries the threshold that the
 * user fell short of.
 */
public interface DanmakuCoinCheckDecision {

    @StabilityInferred(parameters = 1)
    public static final class Allow implements DanmakuCoinCheckDecision {
        public static final Allow INSTANCE = new Allow();

        private Allow() {
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof Allow;
        }

        public int hashCode() {
            // Every Allow is equal, so a fixed hash keeps equals and hashCode consistent.
            return -1790122362;
        }

        public String toString() {
            return "Allow";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Insufficient implements DanmakuCoinCheckDecision {
        private final int threshold;

        public Insufficient(int threshold) {
            this.threshold = threshold;
        }

        public final int getThreshold() {
            return this.threshold;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Insufficient)) {
                return false;
            }
            Insufficient insufficient = (Insufficient) other;
            // Two Insufficient decisions are equal whenever their thresholds match, whatever the
            // user's balance was.
            return this.threshold == insufficient.threshold;
        }

        public int hashCode() {
            return Integer.hashCode(this.threshold);
        }

        public String toString() {
            return "Insufficient(threshold=" + this.threshold + ")";
        }
    }
}
