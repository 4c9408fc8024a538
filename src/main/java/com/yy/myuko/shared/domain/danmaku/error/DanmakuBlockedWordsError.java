package com.yy.myuko.shared.domain.danmaku.error;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Error outcomes for blocked-word edits. Duplicate and EmptyInput are stateless singletons.
 * LimitReached and TooLong carry the limit value for the caller.
 */
public interface DanmakuBlockedWordsError {

    @StabilityInferred(parameters = 1)
    public static final class Duplicate implements DanmakuBlockedWordsError {
        public static final Duplicate INSTANCE = new Duplicate();

        /**
         * The private constructor leaves INSTANCE as the only instance. Equals still checks the
         * type, so any instance would compare equal.
         */
        private Duplicate() {
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof Duplicate;
        }

        public int hashCode() {
            // All instances are equal, so any fixed constant keeps hashCode consistent with
            // equals.
            return 151257729;
        }

        public String toString() {
            return "Duplicate";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class EmptyInput implements DanmakuBlockedWordsError {
        public static final EmptyInput INSTANCE = new EmptyInput();

        private EmptyInput() {
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof EmptyInput;
        }

        public int hashCode() {
            return 716776391;
        }

        public String toString() {
            return "EmptyInput";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class LimitReached implements DanmakuBlockedWordsError {
        private final int maxCount;

        public LimitReached(int maxCount) {
            this.maxCount = maxCount;
        }

        public final int getMaxCount() {
            return this.maxCount;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof LimitReached)) {
                return false;
            }
            LimitReached limitReached = (LimitReached) other;
            // Equality depends only on maxCount. Two LimitReached errors with the same limit are
            // interchangeable.
            return this.maxCount == limitReached.maxCount;
        }

        public int hashCode() {
            return Integer.hashCode(this.maxCount);
        }

        public String toString() {
            return "LimitReached(maxCount=" + this.maxCount + ")";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class TooLong implements DanmakuBlockedWordsError {
        private final int maxLength;

        public TooLong(int maxLength) {
            this.maxLength = maxLength;
        }

        public final int getMaxLength() {
            return this.maxLength;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TooLong)) {
                return false;
            }
            TooLong tooLong = (TooLong) other;
            // Equality depends only on maxLength, matching the single-field hash.
            return this.maxLength == tooLong.maxLength;
        }

        public int hashCode() {
            return Integer.hashCode(this.maxLength);
        }

        public String toString() {
            return "TooLong(maxLength=" + this.maxLength + ")";
        }
    }
}
