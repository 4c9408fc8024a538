package com.yy.myuko.shared.presentation.app;

import androidx.compose.runtime.internal.StabilityInferred;

/** 状态驱动的进度/状态文案槽位。 */
public interface MandatoryProgressSlot {
    // 进度条
    @StabilityInferred(parameters = 1)
    final class Determinate implements MandatoryProgressSlot {
        /**
         * Only fraction has a getter. totalBytes still takes part in equals and hashCode, so two
         * slots with the same fraction but different totals compare unequal.
         */
        private final float fraction;
        private final long totalBytes;

        /**
         * There is no range check: fraction and totalBytes are stored exactly as given.
         */
        public Determinate(float fraction, long totalBytes) {
            this.fraction = fraction;
            this.totalBytes = totalBytes;
        }

        public final float getFraction() {
            return fraction;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MandatoryProgressSlot.Determinate)) {
                return false;
            }
            MandatoryProgressSlot.Determinate determinate = (MandatoryProgressSlot.Determinate) o;
            // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. This
            // matches Float.hashCode below, so equal slots always hash alike.
            if (Float.compare(fraction, determinate.fraction) != 0) {
                return false;
            }
            return totalBytes == determinate.totalBytes;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(fraction) * 31 + Long.hashCode(totalBytes);
        }

        @Override
        public String toString() {
            return "Determinate(fraction=" + fraction + ", totalBytes=" + totalBytes + ")";
        }
    }

    // 终态满条
    @StabilityInferred(parameters = 1)
    final class Full implements MandatoryProgressSlot {
        /**
         * The private constructor keeps INSTANCE the only Full object. equals still matches by
         * type rather than by reference.
         */
        public static final MandatoryProgressSlot.Full INSTANCE = new MandatoryProgressSlot.Full();

        private Full() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MandatoryProgressSlot.Full)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A fixed value is enough because every Full compares equal.
            return -1333801549;
        }

        @Override
        public String toString() {
            return "Full";
        }
    }

    // 扫描中
    @StabilityInferred(parameters = 1)
    final class Scanning implements MandatoryProgressSlot {
        /**
         * Single shared instance, kept the same way as Full.
         */
        public static final MandatoryProgressSlot.Scanning INSTANCE = new MandatoryProgressSlot.Scanning();

        private Scanning() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MandatoryProgressSlot.Scanning)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 662000085;
        }

        @Override
        public String toString() {
            return "Scanning";
        }
    }

    // 搜索中
    @StabilityInferred(parameters = 1)
    final class Searching implements MandatoryProgressSlot {
        /**
         * Single shared instance, kept the same way as Full.
         */
        public static final MandatoryProgressSlot.Searching INSTANCE = new MandatoryProgressSlot.Searching();

        private Searching() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MandatoryProgressSlot.Searching)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -1657856874;
        }

        @Override
        public String toString() {
            return "Searching";
        }
    }

    // 速度停滞
    @StabilityInferred(parameters = 1)
    final class Stalled implements MandatoryProgressSlot {
        /**
         * Single shared instance, kept the same way as Full.
         */
        public static final MandatoryProgressSlot.Stalled INSTANCE = new MandatoryProgressSlot.Stalled();

        private Stalled() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MandatoryProgressSlot.Stalled)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 369441435;
        }

        @Override
        public String toString() {
            return "Stalled";
        }
    }

    // 跑马灯
    @StabilityInferred(parameters = 1)
    final class Wave implements MandatoryProgressSlot {
        /**
         * Single shared instance, kept the same way as Full.
         */
        public static final MandatoryProgressSlot.Wave INSTANCE = new MandatoryProgressSlot.Wave();

        private Wave() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MandatoryProgressSlot.Wave)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -1333314019;
        }

        @Override
        public String toString() {
            return "Wave";
        }
    }
}
