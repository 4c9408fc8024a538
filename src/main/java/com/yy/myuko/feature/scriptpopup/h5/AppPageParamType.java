package com.yy.myuko.feature.scriptpopup.h5;

import androidx.compose.runtime.internal.StabilityInferred;

public interface AppPageParamType {

    /**
     * Singleton; equals accepts any Id and hashCode is a fixed constant, so all Ids compare and
     * hash alike.
     */
    @StabilityInferred(parameters = 1)
    public final class Id implements AppPageParamType {
        private static final String code = "id";
        public static final Id INSTANCE = new Id();

        private Id() {
        }

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Id);
        }

        public int hashCode() {
            return -1915482408;
        }

        public String toString() {
            return "Id";
        }
    }

    @StabilityInferred(parameters = 1)
    public final class IntIn implements AppPageParamType {
        private final String code;
        private final int max;
        private final int min;

        public IntIn(int min, int max) {
            this.min = min;
            this.max = max;
            this.code = "int";
        }

        public final int getMax() {
            return this.max;
        }

        public final int getMin() {
            return this.min;
        }

        /**
         * Example: min 1 and max 5 give 1 * 31 + 5 = 36.
         */
        public int hashCode() {
            return (Integer.hashCode(this.min) * 31) + Integer.hashCode(this.max);
        }

        public String toString() {
            return "IntIn(min=" + this.min + ", max=" + this.max + ')';
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof IntIn)) {
                return false;
            }
            IntIn intIn = (IntIn) obj;
            return this.min == intIn.min && this.max == intIn.max;
        }
    }
}
