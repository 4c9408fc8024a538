/*
 * Gives the backdrop extent as one of two implementations: a stateless singleton with no data, or
 * a value carrying one float fraction. Both define value equality, so two extents compare equal
 * when they are the same variant with the same fraction.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner;

import androidx.compose.runtime.Immutable;
import androidx.compose.runtime.internal.StabilityInferred;

/**
 * How far the banner backdrop extends downward.
 */
@Immutable
public interface BannerBackdropExtent {

    /**
     * Down to the banner's bottom edge.
     */
    @StabilityInferred(parameters = 1)
    public static final class ToBannerBottom implements BannerBackdropExtent {
        /**
         * The private constructor makes this the only instance the class creates, but equals still
         * accepts any ToBannerBottom.
         */
        public static final ToBannerBottom INSTANCE = new ToBannerBottom();

        private ToBannerBottom() {
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof ToBannerBottom;
        }

        public int hashCode() {
            // Every ToBannerBottom equals every other, so one fixed hash keeps hashCode consistent
            // with equals.
            return -1086836622;
        }

        public String toString() {
            return "ToBannerBottom";
        }
    }

    /**
     * Fades out within the given [fraction] of the area.
     */
    @StabilityInferred(parameters = 1)
    public static final class FadeWithinArea implements BannerBackdropExtent {
        private final float fraction;

        /**
         * The fraction is stored as given, with no clamping to any range; NaN or negative values
         * are kept.
         */
        public FadeWithinArea(float fraction) {
            this.fraction = fraction;
        }

        public final float getFraction() {
            return this.fraction;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof FadeWithinArea)) {
                return false;
            }
            // Float.compare, unlike ==, treats NaN as equal to NaN and 0.0f as different from
            // -0.0f, so FadeWithinArea(0f) and FadeWithinArea(-0f) are unequal. Float.hashCode
            // follows the same rule, which keeps hashing consistent.
            return Float.compare(this.fraction, ((FadeWithinArea) other).fraction) == 0;
        }

        public int hashCode() {
            return Float.hashCode(this.fraction);
        }

        public String toString() {
            return "FadeWithinArea(fraction=" + this.fraction + ")";
        }
    }
}
