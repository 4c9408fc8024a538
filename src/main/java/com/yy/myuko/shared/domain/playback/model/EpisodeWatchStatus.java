package com.yy.myuko.shared.domain.playback.model;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Completed and Unwatched are singletons, while InProgress carries the position.
 */
public interface EpisodeWatchStatus {
    public final class Companion {
        private Companion() {
        }

        static final Companion INSTANCE = new Companion();

        // An episode counts as completed once at least 95% of it has been watched.
        public final EpisodeWatchStatus from(long positionMs, long durationMs) {
            // Any position of zero or less counts as unwatched, even when the duration is unknown.
            if (positionMs <= 0L) {
                return Unwatched.INSTANCE;
            }
            // A duration of zero or less is treated as unknown, so the result is never Completed,
            // and the check runs before any division by zero. The cast to double keeps the
            // fraction. With a duration of 60,000, a position of 57,000 gives 0.95 (Completed),
            // and 56,999 gives InProgress.
            if (durationMs <= 0L || (double) positionMs / durationMs < 0.95) {
                return new InProgress(positionMs);
            }
            return Completed.INSTANCE;
        }
    }


    @StabilityInferred(parameters = 1)
    public final class Completed implements EpisodeWatchStatus {
        private Completed() {
        }

        public static final Completed INSTANCE = new Completed();

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Completed)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // This is a fixed constant, which matches equals treating every Completed as the same.
            return 1101473752;
        }

        @Override
        public String toString() {
            return "Completed";
        }
    }


    @StabilityInferred(parameters = 1)
    public final class InProgress implements EpisodeWatchStatus {
        public final long getPositionMs() {
            return this.positionMs;
        }

        public InProgress(long positionMs) {
            this.positionMs = positionMs;
        }

        private final long positionMs;

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof InProgress)) return false;

            InProgress that = (InProgress) other;
            return this.positionMs == that.positionMs;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(this.positionMs);
        }

        @Override
        public String toString() {
            return "InProgress(positionMs=" + this.positionMs +
            ")";
        }
    }


    @StabilityInferred(parameters = 1)
    public final class Unwatched implements EpisodeWatchStatus {
        private Unwatched() {
        }

        public static final Unwatched INSTANCE = new Unwatched();

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Unwatched)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // This is a fixed constant, which matches equals treating every Unwatched as the same.
            return 1047203458;
        }

        @Override
        public String toString() {
            return "Unwatched";
        }
    }

    Companion COMPANION = Companion.INSTANCE;
}
