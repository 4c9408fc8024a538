/*
 * Holds a set of 27 semantic colors, grouped as brand, status, background, component,
 * text-and-icon and dialog slots, each a Compose Color fixed at construction. It is a plain class,
 * not a data class, so equality, hashing and printing are written out by hand. All three walk
 * every slot in constructor order, so two schemes built from identical colors compare equal, hash
 * alike and print alike. The @Immutable marker lets Compose treat the scheme as stable and skip
 * recomposing readers when an equal instance is supplied again.
 */
package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Myuko 颜色规范，按照語义进行划分
 * 品牌色：brandColor
 *      brandColorActive、brandColorBorder、brandColorDisabled
 * 功能色：Error（errorColor）、success（successColor）、warning（warningColor）; 收藏：collectColor
 * 背景色：bgColor*
 * 组件特定色：componentStroke、componentBorder
 * 图标和文字：textAndIconColor*
 * 对话框颜色：dialogDivider
 */
@Immutable
class MyukoColorScheme(
    val brandColor: Color,
    val brandColorActive: Color,
    val brandColorBorder: Color,
    val brandColorDisabled: Color,
    val brandColorContainer: Color,
    val errorColor: Color,
    val successColor: Color,
    val warningColor: Color,
    val collectColor: Color,
    val bgColorPage: Color,
    val bgColorSecondaryPage: Color,
    val bgColorContainer: Color,
    val bgColorSecondaryContainer: Color,
    val bgColorMask: Color,
    val bgColorToast: Color,
    val componentStroke: Color,
    val componentBorder: Color,
    val textAndIconColorPrimary: Color,
    val textAndIconColorSecondary: Color,
    val textAndIconColorAverage: Color,
    val textAndIconColorDisabled: Color,
    val textAndIconColorAnti: Color,
    val textAndIconColorToast: Color,
    val textAndIconColorBg: Color,
    val textAndIconColorBrand: Color,
    val textAndIconColorBrandLight: Color,
    val dialogDivider: Color
) {

    /**
     * Two schemes are equal only when all 27 colors match slot for slot. Color equality compares
     * its packed value, which includes the color space, so the same visible color in two different
     * spaces counts as different.
     */
    override fun equals(other: Any?): Boolean {
        // Same-instance shortcut that skips all 27 comparisons.
        if (this === other) return true
        // Rejects null and any object of another type; the class is final, so no subclass can pass
        // this check.
        if (other !is MyukoColorScheme) return false

        // Slots are checked in constructor order and the first mismatch returns early. A new
        // constructor slot needs a line here as well as in hashCode and toString; without it,
        // schemes that differ only in that slot compare equal.
        if (brandColor != other.brandColor) return false
        if (brandColorActive != other.brandColorActive) return false
        if (brandColorBorder != other.brandColorBorder) return false
        if (brandColorDisabled != other.brandColorDisabled) return false
        if (brandColorContainer != other.brandColorContainer) return false
        if (errorColor != other.errorColor) return false
        if (successColor != other.successColor) return false
        if (warningColor != other.warningColor) return false
        if (collectColor != other.collectColor) return false
        if (bgColorPage != other.bgColorPage) return false
        if (bgColorSecondaryPage != other.bgColorSecondaryPage) return false
        if (bgColorContainer != other.bgColorContainer) return false
        if (bgColorSecondaryContainer != other.bgColorSecondaryContainer) return false
        if (bgColorMask != other.bgColorMask) return false
        if (bgColorToast != other.bgColorToast) return false
        if (componentStroke != other.componentStroke) return false
        if (componentBorder != other.componentBorder) return false
        if (textAndIconColorPrimary != other.textAndIconColorPrimary) return false
        if (textAndIconColorSecondary != other.textAndIconColorSecondary) return false
        if (textAndIconColorAverage != other.textAndIconColorAverage) return false
        if (textAndIconColorDisabled != other.textAndIconColorDisabled) return false
        if (textAndIconColorAnti != other.textAndIconColorAnti) return false
        if (textAndIconColorToast != other.textAndIconColorToast) return false
        if (textAndIconColorBg != other.textAndIconColorBg) return false
        if (textAndIconColorBrand != other.textAndIconColorBrand) return false
        if (textAndIconColorBrandLight != other.textAndIconColorBrandLight) return false
        // Last slot, so reaching the return below means all 27 colors matched.
        if (dialogDivider != other.dialogDivider) return false
        return true
    }

    /**
     * Folds each slot's hash into an Int with the multiply-by-31 step, in the same order as
     * equals, so equal schemes always get equal hashes. With only the first two slots and hashes 5
     * and 7, the result is 31*5+7 = 162. Int overflow wraps silently, which still yields a valid
     * hash.
     */
    override fun hashCode(): Int {
        // The hash is seeded from the first slot rather than from a constant. Slot order feeds
        // into the result, so swapping two colors usually changes the hash.
        var result = brandColor.hashCode()
        result = 31 * result + brandColorActive.hashCode()
        result = 31 * result + brandColorBorder.hashCode()
        result = 31 * result + brandColorDisabled.hashCode()
        result = 31 * result + brandColorContainer.hashCode()
        result = 31 * result + errorColor.hashCode()
        result = 31 * result + successColor.hashCode()
        result = 31 * result + warningColor.hashCode()
        result = 31 * result + collectColor.hashCode()
        result = 31 * result + bgColorPage.hashCode()
        result = 31 * result + bgColorSecondaryPage.hashCode()
        result = 31 * result + bgColorContainer.hashCode()
        result = 31 * result + bgColorSecondaryContainer.hashCode()
        result = 31 * result + bgColorMask.hashCode()
        result = 31 * result + bgColorToast.hashCode()
        result = 31 * result + componentStroke.hashCode()
        result = 31 * result + componentBorder.hashCode()
        result = 31 * result + textAndIconColorPrimary.hashCode()
        result = 31 * result + textAndIconColorSecondary.hashCode()
        result = 31 * result + textAndIconColorAverage.hashCode()
        result = 31 * result + textAndIconColorDisabled.hashCode()
        result = 31 * result + textAndIconColorAnti.hashCode()
        result = 31 * result + textAndIconColorToast.hashCode()
        result = 31 * result + textAndIconColorBg.hashCode()
        result = 31 * result + textAndIconColorBrand.hashCode()
        result = 31 * result + textAndIconColorBrandLight.hashCode()
        result = 31 * result + dialogDivider.hashCode()
        return result
    }

    /**
     * Builds a data-class-style string that names all 27 slots in constructor order, each value
     * shown through Color's own toString.
     */
    override fun toString(): String {
        return "MyukoColorScheme(brandColor=$brandColor, " +
                "brandColorActive=$brandColorActive, " +
                "brandColorBorder=$brandColorBorder, " +
                "brandColorDisabled=$brandColorDisabled, " +
                "brandColorContainer=$brandColorContainer, " +
                "errorColor=$errorColor, " +
                "successColor=$successColor, " +
                "warningColor=$warningColor, " +
                "collectColor=$collectColor, " +
                "bgColorPage=$bgColorPage, " +
                "bgColorSecondaryPage=$bgColorSecondaryPage, " +
                "bgColorContainer=$bgColorContainer, " +
                "bgColorSecondaryContainer=$bgColorSecondaryContainer, " +
                "bgColorMask=$bgColorMask, " +
                "bgColorToast=$bgColorToast, " +
                "componentStroke=$componentStroke, " +
                "componentBorder=$componentBorder, " +
                "textAndIconColorPrimary=$textAndIconColorPrimary, " +
                "textAndIconColorSecondary=$textAndIconColorSecondary, " +
                "textAndIconColorAverage=$textAndIconColorAverage, " +
                "textAndIconColorDisabled=$textAndIconColorDisabled, " +
                "textAndIconColorAnti=$textAndIconColorAnti, " +
                "textAndIconColorToast=$textAndIconColorToast, " +
                "textAndIconColorBg=$textAndIconColorBg, " +
                "textAndIconColorBrand=$textAndIconColorBrand, " +
                "textAndIconColorBrandLight=$textAndIconColorBrandLight, " +
                "dialogDivider=$dialogDivider)"
    }

    /**
     * This empty companion gives other code a receiver for extensions written as
     * MyukoColorScheme.name.
     */
    companion object
}
