/*
 * Models one episode's download state as nested implementations: six stateless singletons plus
 * Downloading, which carries a progress value. The interface declares no methods, so callers tell
 * states apart with instanceof. Singletons compare by type alone and return a fixed hash, so any
 * reference to a state equals its INSTANCE.
 */
package com.yy.myuko.shared.domain.download.model;

import androidx.compose.runtime.internal.StabilityInferred;

public interface EpisodeDownloadStatus {

    @StabilityInferred(parameters = 1)
    public static final class None implements EpisodeDownloadStatus {
        /**
         * Private constructor leaves INSTANCE as the only None, so identity and equals agree.
         */
        public static final EpisodeDownloadStatus.None INSTANCE = new EpisodeDownloadStatus.None();

        private None() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Any None matches, since the type carries no fields to compare.
            if (!(o instanceof EpisodeDownloadStatus.None)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // A fixed constant keeps the hash the same on every call and consistent with type-only
            // equality.
            return -1666282087;
        }

        @Override
        public String toString() {
            // Text is just the state name, as there are no fields to show.
            return "None";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Waiting implements EpisodeDownloadStatus {
        /**
         * Waiting holds no data, so this one shared object serves every episode in that state.
         */
        public static final EpisodeDownloadStatus.Waiting INSTANCE = new EpisodeDownloadStatus.Waiting();

        private Waiting() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EpisodeDownloadStatus.Waiting)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 15077452;
        }

        @Override
        public String toString() {
            return "Waiting";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Downloading implements EpisodeDownloadStatus {
        private final float progress;

        public Downloading(float progress) {
            // No range is enforced on progress here; the caller decides its scale.
            this.progress = progress;
        }

        public final float getProgress() {
            return this.progress;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EpisodeDownloadStatus.Downloading)) return false;
            EpisodeDownloadStatus.Downloading that = (EpisodeDownloadStatus.Downloading) o;
            // Float.compare makes NaN equal to NaN and 0.0f differ from -0.0f, matching
            // Float.hashCode so equal states share a hash.
            if (Float.compare(this.progress, that.progress) != 0) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(this.progress);
        }

        @Override
        public String toString() {
            return "Downloading(progress=" + this.progress + ")";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Paused implements EpisodeDownloadStatus {
        /**
         * Paused follows the singleton pattern: a private constructor, one INSTANCE and type-only
         * equality.
         */
        public static final EpisodeDownloadStatus.Paused INSTANCE = new EpisodeDownloadStatus.Paused();

        private Paused() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EpisodeDownloadStatus.Paused)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 770270031;
        }

        @Override
        public String toString() {
            return "Paused";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Incomplete implements EpisodeDownloadStatus {
        /**
         * Incomplete is a separate singleton from Failed and Paused, so instanceof checks keep the
         * three apart.
         */
        public static final EpisodeDownloadStatus.Incomplete INSTANCE = new EpisodeDownloadStatus.Incomplete();

        private Incomplete() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EpisodeDownloadStatus.Incomplete)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 1332026111;
        }

        @Override
        public String toString() {
            return "Incomplete";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Downloaded implements EpisodeDownloadStatus {
        /**
         * Downloaded is a singleton with no fields, so every completed episode shares this
         * instance.
         */
        public static final EpisodeDownloadStatus.Downloaded INSTANCE = new EpisodeDownloadStatus.Downloaded();

        private Downloaded() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EpisodeDownloadStatus.Downloaded)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 86222024;
        }

        @Override
        public String toString() {
            return "Downloaded";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Failed implements EpisodeDownloadStatus {
        /**
         * Failed holds no error detail; only the state itself is recorded.
         */
        public static final EpisodeDownloadStatus.Failed INSTANCE = new EpisodeDownloadStatus.Failed();

        private Failed() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EpisodeDownloadStatus.Failed)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 483614302;
        }

        @Override
        public String toString() {
            return "Failed";
        }
    }
}
