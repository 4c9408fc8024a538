/*
 * Outcomes for a bindError replayed during a rebind: nothing to do, rethrow as is, a source
 * rejection, or a drop that is not treated as an error. The two stateless outcomes are singletons
 * reached through INSTANCE, while the two that carry an HTTP status compare by that code, so
 * callers can branch with instanceof or equals.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 重绑时回灌的 bindError 的处置。
 */
public interface BindErrorReplay {
    /**
     * No replay action is needed; one shared instance, so identity and equals agree.
     */
    @StabilityInferred(parameters = 1)
    public final class None implements BindErrorReplay {
        public static final None INSTANCE = new None();

        private None() {
            super();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof None)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Every None is equal to every other, so a fixed hash keeps equals and hashCode
            // consistent.
            return 1612407255;
        }

        @Override
        public String toString() {
            return "None";
        }
    }

    /**
     * 原样重抛回灌的错误。
     */
    @StabilityInferred(parameters = 1)
    public final class ReplayError implements BindErrorReplay {
        /**
         * Singleton for the rethrow outcome, obtainable only through INSTANCE because the
         * constructor is private.
         */
        public static final ReplayError INSTANCE = new ReplayError();

        private ReplayError() {
            super();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ReplayError)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -1849663774;
        }

        @Override
        public String toString() {
            return "ReplayError";
        }
    }

    /**
     * 源拒绝，携 httpStatusCode。
     */
    @StabilityInferred(parameters = 1)
    public final class SourceRejected implements BindErrorReplay {
        private final int httpStatusCode;

        /**
         * Any int is accepted with no check against HTTP status ranges, so callers must pass the
         * real status, for example 403.
         */
        public SourceRejected(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }

        public final int getHttpStatusCode() {
            return this.httpStatusCode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SourceRejected)) return false;
            SourceRejected rhs = (SourceRejected) o;
            // A SourceRejected never equals a DroppedNotError with the same code, because the
            // instanceof check compares types before codes.
            if (this.httpStatusCode != rhs.httpStatusCode) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Integer.hashCode returns the value itself, so status 404 hashes to 404.
            int result = Integer.hashCode(this.httpStatusCode);
            return result;
        }

        @Override
        public String toString() {
            return "SourceRejected(httpStatusCode=" + this.httpStatusCode + ")";
        }
    }

    /**
     * 丢弃、不作为错误处置的 bindError，携 httpStatusCode。
     */
    @StabilityInferred(parameters = 1)
    public final class DroppedNotError implements BindErrorReplay {
        private final int httpStatusCode;

        /**
         * Holds the status of a bindError that is dropped rather than handled as an error; it has
         * the same shape as SourceRejected but is a distinct type, so handlers can tell the two
         * apart.
         */
        public DroppedNotError(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }

        public final int getHttpStatusCode() {
            return this.httpStatusCode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DroppedNotError)) return false;
            DroppedNotError rhs = (DroppedNotError) o;
            if (this.httpStatusCode != rhs.httpStatusCode) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = Integer.hashCode(this.httpStatusCode);
            return result;
        }

        @Override
        public String toString() {
            return "DroppedNotError(httpStatusCode=" + this.httpStatusCode + ")";
        }
    }
}
