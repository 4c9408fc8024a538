/*
 * Result of a storage space check: the shared Sufficient singleton, or Insufficient carrying
 * required, available and reclaimable amounts. Callers tell the cases apart by type, and both
 * cases compare by value rather than identity.
 */
package com.yy.myuko.feature.storagemanager;

public interface SpaceCheckResult {

    public final class Insufficient implements SpaceCheckResult {
        private final long available;
        private final long required;
        private final long reclaimable;

        /**
         * Arguments come as required, available, reclaimable, unlike the field order; no check is
         * made that available is below required. Reclaimable has no getter and appears only in
         * equals, hashCode and toString.
         */
        public Insufficient(long required, long available, long reclaimable) {
            this.required = required;
            this.available = available;
            this.reclaimable = reclaimable;
        }

        public final long getAvailable() {
            return this.available;
        }

        public final long getRequired() {
            return this.required;
        }

        public int hashCode() {
            // Hashes the three amounts with multiplier 31, consistent with equals comparing all
            // three; e.g. (10, 4, 1) gives (10*31+4)*31+1 = 9735.
            return (((Long.hashCode(this.required) * 31) + Long.hashCode(this.available)) * 31) + Long.hashCode(this.reclaimable);
        }

        public String toString() {
            return "Insufficient(required=" + this.required + ", available=" + this.available + ", reclaimable=" + this.reclaimable + ')';
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Insufficient)) {
                return false;
            }
            Insufficient insufficient = (Insufficient) obj;
            return this.required == insufficient.required && this.available == insufficient.available && this.reclaimable == insufficient.reclaimable;
        }
    }

    public final class Sufficient implements SpaceCheckResult {
        /**
         * The private constructor leaves this as the one instance this code creates.
         */
        public static final Sufficient INSTANCE = new Sufficient();

        private Sufficient() {
        }

        public int hashCode() {
            // A constant hash fits equals, which treats every Sufficient as equal.
            return 779194155;
        }

        public String toString() {
            return "Sufficient";
        }

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Sufficient);
        }
    }
}
