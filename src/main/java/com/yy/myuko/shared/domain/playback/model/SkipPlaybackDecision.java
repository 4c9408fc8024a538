package com.yy.myuko.shared.domain.playback.model;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * A decision is exactly one of four variants. None and ResetInvalidConfiguration carry no data and
 * exist as single shared instances with private constructors. SkipIntro and SkipOutro each carry a
 * target position in milliseconds.
 */
public interface SkipPlaybackDecision {

    @StabilityInferred(parameters = 1)
    public final class None implements SkipPlaybackDecision {
        private None() {
        }

        public static final None INSTANCE = new None();

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof None)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // This is a fixed constant, consistent with equality by type alone.
            return 1177871035;
        }

        @Override
        public String toString() {
            return "None";
        }
    }


    @StabilityInferred(parameters = 1)
    public final class ResetInvalidConfiguration implements SkipPlaybackDecision {
        private ResetInvalidConfiguration() {
        }

        public static final ResetInvalidConfiguration INSTANCE = new ResetInvalidConfiguration();

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ResetInvalidConfiguration)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // This is a fixed constant, consistent with equality by type alone.
            return -1884709749;
        }

        @Override
        public String toString() {
            return "ResetInvalidConfiguration";
        }
    }


    @StabilityInferred(parameters = 1)
    public final class SkipIntro implements SkipPlaybackDecision {
        public final long getTargetPositionMillis() {
            return this.targetPositionMillis;
        }

        /**
         * The target is stored as given, with no range check, so negative values are kept.
         */
        public SkipIntro(long targetPositionMillis) {
            this.targetPositionMillis = targetPositionMillis;
        }

        private final long targetPositionMillis;

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SkipIntro)) return false;

            SkipIntro that = (SkipIntro) other;
            // Equality needs the same variant and the same target. SkipIntro(5000) never equals
            // SkipOutro(5000), because equals first checks the class.
            return this.targetPositionMillis == that.targetPositionMillis;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(this.targetPositionMillis);
        }

        @Override
        public String toString() {
            return "SkipIntro(targetPositionMillis=" + this.targetPositionMillis +
            ")";
        }
    }


    @StabilityInferred(parameters = 1)
    public final class SkipOutro implements SkipPlaybackDecision {
        public final long getTargetPositionMillis() {
            return this.targetPositionMillis;
        }

        /**
         * The target is stored as given, with no range check. Callers must keep it within the
         * media duration themselves.
         */
        public SkipOutro(long targetPositionMillis) {
            this.targetPositionMillis = targetPositionMillis;
        }

        private final long targetPositionMillis;

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SkipOutro)) return false;

            SkipOutro that = (SkipOutro) other;
            return this.targetPositionMillis == that.targetPositionMillis;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(this.targetPositionMillis);
        }

        @Override
        public String toString() {
            return "SkipOutro(targetPositionMillis=" + this.targetPositionMillis +
            ")";
        }
    }
}
