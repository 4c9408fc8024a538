package com.yy.myuko.shared.domain.download.model;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Outcome of resolving a legacy id. Mapped carries one new id, while Ambiguous and NotFound carry
 * no data and exist once each.
 */
public interface LegacyIdMapping {

    @StabilityInferred(parameters = 1)
    public static final class Mapped implements LegacyIdMapping {
        private final long newId;

        /**
         * newId is stored as given, with no check on sign or zero.
         */
        public Mapped(long newId) {
            this.newId = newId;
        }

        public final long getNewId() {
            return this.newId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LegacyIdMapping.Mapped)) return false;
            LegacyIdMapping.Mapped that = (LegacyIdMapping.Mapped) o;
            // Two Mapped values are equal exactly when their new ids match.
            if (this.newId != that.newId) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(this.newId);
        }

        @Override
        public String toString() {
            return "Mapped(newId=" + this.newId + ")";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class Ambiguous implements LegacyIdMapping {
        public static final LegacyIdMapping.Ambiguous INSTANCE = new LegacyIdMapping.Ambiguous();

        /**
         * Private constructor keeps INSTANCE the only object, yet equals accepts any instance of
         * this type.
         */
        private Ambiguous() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LegacyIdMapping.Ambiguous)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Constant hash is valid because every instance compares equal.
            return -1267791872;
        }

        @Override
        public String toString() {
            return "Ambiguous";
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class NotFound implements LegacyIdMapping {
        public static final LegacyIdMapping.NotFound INSTANCE = new LegacyIdMapping.NotFound();

        private NotFound() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LegacyIdMapping.NotFound)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 2013575163;
        }

        @Override
        public String toString() {
            return "NotFound";
        }
    }
}
