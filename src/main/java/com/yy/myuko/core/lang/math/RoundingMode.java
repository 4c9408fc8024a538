package com.yy.myuko.core.lang.math;

/**
 * A rounding rule tagged with a decimal count. Each variant is a value class wrapping a single
 * int.
 */
public interface RoundingMode {

    int getDecimal();

    /**
     * Equality and hash depend only on decimal and the variant type, so Floor(2) never equals
     * HalfUp(2).
     */
    public static final class Floor implements RoundingMode {
        private final int decimal;

        @Override
        public int getDecimal() {
            return this.decimal;
        }

        private Floor(int decimal) {
            this.decimal = decimal;
        }

        /**
         * Wraps a raw int as a Floor object. No range check is done, so any int, including a
         * negative one, is accepted.
         */
        public static final Floor box_impl(int decimal) {
            return new Floor(decimal);
        }

        public static int hashCode_impl(int decimal) {
            return Integer.hashCode(decimal);
        }

        public static int constructor_impl(int decimal) {
            return decimal;
        }

        public static boolean equals_impl(int decimal, Object other) {
            // The instanceof check makes null and other variants compare unequal instead of
            // throwing.
            return (other instanceof Floor) && decimal == ((Floor) other).unbox_impl();
        }

        public static String toString_impl(int decimal) {
            return "Floor(decimal=" + decimal + ")";
        }

        @Override
        public boolean equals(Object other) {
            return equals_impl(this.decimal, other);
        }

        @Override
        public int hashCode() {
            return hashCode_impl(this.decimal);
        }

        @Override
        public String toString() {
            return toString_impl(this.decimal);
        }

        public final int unbox_impl() {
            return this.decimal;
        }
    }

    /**
     * Mirrors Floor field for field. Only the type and the toString label differ.
     */
    public static final class HalfUp implements RoundingMode {
        private final int decimal;

        @Override
        public int getDecimal() {
            return this.decimal;
        }

        private HalfUp(int decimal) {
            this.decimal = decimal;
        }

        public static final HalfUp box_impl(int decimal) {
            return new HalfUp(decimal);
        }

        public static int hashCode_impl(int decimal) {
            return Integer.hashCode(decimal);
        }

        public static int constructor_impl(int decimal) {
            return decimal;
        }

        public static boolean equals_impl(int decimal, Object other) {
            return (other instanceof HalfUp) && decimal == ((HalfUp) other).unbox_impl();
        }

        public static String toString_impl(int decimal) {
            return "HalfUp(decimal=" + decimal + ")";
        }

        @Override
        public boolean equals(Object other) {
            return equals_impl(this.decimal, other);
        }

        @Override
        public int hashCode() {
            return hashCode_impl(this.decimal);
        }

        @Override
        public String toString() {
            return toString_impl(this.decimal);
        }

        public final int unbox_impl() {
            return this.decimal;
        }
    }
}
