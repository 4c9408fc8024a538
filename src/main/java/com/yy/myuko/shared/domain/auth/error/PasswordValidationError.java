/*
 * Closed set of reasons a password can fail a strength check, modelled as an interface with nested
 * final implementations. Length failures carry the limit so a message can show it, while the
 * remaining failures carry no data and are exposed as one shared INSTANCE each. Callers compare
 * values with equals, which for the data-free kinds matches any instance of the same class.
 */
package com.yy.myuko.shared.domain.auth.error;

import androidx.compose.runtime.internal.StabilityInferred;

/** 密码强度校验错误。 */
public interface PasswordValidationError {

    @StabilityInferred(parameters = 1)
    final class TooShort implements PasswordValidationError {
        /**
         * Minimum length the check required; stored as given with no range check, so zero or
         * negative values are kept.
         */
        private final int minLength;

        public TooShort(int minLength) {
                this.minLength = minLength;
        }

        public int getMinLength() {
            return minLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TooShort)) {
                return false;
            }
            TooShort that = (TooShort) o;
            // Two TooShort values are equal only when they carry the same limit, so TooShort(8)
            // differs from TooShort(6).
            return minLength == that.minLength;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(minLength);
        }

        @Override
        public String toString() {
            return "TooShort(minLength=" + minLength + ")";
        }
    }

    @StabilityInferred(parameters = 1)
    final class TooLong implements PasswordValidationError {
        /**
         * Maximum length the check allowed, stored unvalidated like the minimum in TooShort.
         */
        private final int maxLength;

        public TooLong(int maxLength) {
                this.maxLength = maxLength;
        }

        public int getMaxLength() {
            return maxLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TooLong)) {
                return false;
            }
            TooLong that = (TooLong) o;
            return maxLength == that.maxLength;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(maxLength);
        }

        @Override
        public String toString() {
            return "TooLong(maxLength=" + maxLength + ")";
        }
    }

    @StabilityInferred(parameters = 1)
    final class MissingNumber implements PasswordValidationError {
        /**
         * Shared instance; the private constructor keeps other code from creating more, so callers
         * reuse this one.
         */
        public static final MissingNumber INSTANCE = new MissingNumber();

        private MissingNumber() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Every MissingNumber is equal to every other, so the fixed hash below keeps hashCode
            // consistent with equals.
            return o instanceof MissingNumber;
        }

        @Override
        public int hashCode() {
            return -335833972;
        }

        @Override
        public String toString() {
            return "MissingNumber";
        }
    }

    @StabilityInferred(parameters = 1)
    final class MissingLetter implements PasswordValidationError {
        /**
         * Single reusable instance, created once when the class loads.
         */
        public static final MissingLetter INSTANCE = new MissingLetter();

        private MissingLetter() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // The type check alone decides equality because the class has no fields to compare.
            return o instanceof MissingLetter;
        }

        @Override
        public int hashCode() {
            return -407642775;
        }

        @Override
        public String toString() {
            return "MissingLetter";
        }
    }

    @StabilityInferred(parameters = 1)
    final class MissingSpecial implements PasswordValidationError {
        /**
         * Same singleton pattern as MissingNumber: one instance, private constructor, class-based
         * equality.
         */
        public static final MissingSpecial INSTANCE = new MissingSpecial();

        private MissingSpecial() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof MissingSpecial;
        }

        @Override
        public int hashCode() {
            return -1828868138;
        }

        @Override
        public String toString() {
            return "MissingSpecial";
        }
    }

    @StabilityInferred(parameters = 1)
    final class ContainsSpace implements PasswordValidationError {
        /**
         * Shared instance; its toString returns the bare class name with no fields, unlike the
         * length errors.
         */
        public static final ContainsSpace INSTANCE = new ContainsSpace();

        private ContainsSpace() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof ContainsSpace;
        }

        @Override
        public int hashCode() {
            return -622791068;
        }

        @Override
        public String toString() {
            return "ContainsSpace";
        }
    }
}
