/*
 * Holds twelve rounded-corner shapes, each defaulting to a shared named constant, so a caller can
 * override only the steps it needs. Equality, hashing and printing are written by hand over all
 * twelve in one fixed order, and @Immutable lets Compose skip work when an equal instance comes
 * back.
 */
package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable

/**
 * 圆角规范
 */
@Immutable
class MyukoShapes(
    private val none: RoundedCornerShape = Shape0,
    val extraSmall: RoundedCornerShape = Shape2,
    val small: RoundedCornerShape = Shape4,
    val smallMedium: RoundedCornerShape = Shape6,
    val mediumSmall: RoundedCornerShape = Shape8,
    val medium: RoundedCornerShape = Shape12,
    val mediumLarge: RoundedCornerShape = Shape16,
    val large: RoundedCornerShape = Shape20,
    val extraLarge: RoundedCornerShape = Shape28,
    val huge: RoundedCornerShape = Shape32,
    val extraHuge: RoundedCornerShape = Shape48,
    val full: RoundedCornerShape = Shape50
) {

    /**
     * The private none slot still takes part, so two sets that differ only there are unequal even
     * though callers cannot read it. Each comparison relies on RoundedCornerShape's own equality
     * over its corners.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MyukoShapes) return false

        if (none != other.none) return false
        if (extraSmall != other.extraSmall) return false
        if (small != other.small) return false
        if (smallMedium != other.smallMedium) return false
        if (mediumSmall != other.mediumSmall) return false
        if (medium != other.medium) return false
        if (mediumLarge != other.mediumLarge) return false
        if (large != other.large) return false
        if (extraLarge != other.extraLarge) return false
        if (huge != other.huge) return false
        if (extraHuge != other.extraHuge) return false
        if (full != other.full) return false

        return true
    }

    /**
     * Uses the same multiply-by-31 fold and slot order as equals, so equal sets hash alike. For
     * example, first-slot hashes of 3 and 4 give 31*3+4 = 97.
     */
    override fun hashCode(): Int {
        var result = none.hashCode()
        result = 31 * result + extraSmall.hashCode()
        result = 31 * result + small.hashCode()
        result = 31 * result + smallMedium.hashCode()
        result = 31 * result + mediumSmall.hashCode()
        result = 31 * result + medium.hashCode()
        result = 31 * result + mediumLarge.hashCode()
        result = 31 * result + large.hashCode()
        result = 31 * result + extraLarge.hashCode()
        result = 31 * result + huge.hashCode()
        result = 31 * result + extraHuge.hashCode()
        result = 31 * result + full.hashCode()
        return result
    }

    /**
     * Includes the private none slot, so the printed text can differ between sets whose public
     * shapes all match.
     */
    override fun toString(): String {
        return "MyukoShapes(none=$none, " +
                "extraSmall=$extraSmall, " +
                "small=$small, " +
                "smallMedium=$smallMedium, " +
                "mediumSmall=$mediumSmall, " +
                "medium=$medium, " +
                "mediumLarge=$mediumLarge, " +
                "large=$large, " +
                "extraLarge=$extraLarge, " +
                "huge=$huge, " +
                "extraHuge=$extraHuge, " +
                "full=$full)"
    }
}
