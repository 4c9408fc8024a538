/*
 * Bundles everything an expandable text widget needs to draw its collapsed and expanded states:
 * body and action text styles, the ellipsis, both action labels, and per-state spacing, icons and
 * icon tints. The class is marked @Immutable and compares by value across all eleven constructor
 * properties. Its equals, hashCode and toString each cover the same properties in declaration
 * order.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * 展开收起属性
 */
@Immutable
class ExpandableTextStyle(
    /**
     * 正文部分样式
     */
    val textStyle: TextStyle,
    /**
     * 操作部分(展开/收起)的样式
     */
    val actionTextStyle: TextStyle,
    /** 省略号 */
    val ellipsis: String,
    /** 展开的文本 */
    val expandActionText: String,
    /** 收起的文本 */
    val collapseActionText: String,

    /**
     * 操作部分(展开/收起)的间距: 收起状态
     */
    val collapsedActionSpacing: Dp,
    /**
     * 操作部分(展开/收起)的间距: 展开状态
     */
    val expandedActionSpacing: Dp,
    /**
     * 收起状态下操作部分的图标
     */
    val collapsedActionImageVector: ImageVector,
    /**
     * 展开状态下操作部分的图标
     */
    val expandedActionImageVector: ImageVector,
    /**
     * 收起状态下操作部分图标的颜色
     */
    val collapsedActionImageTint: Color,
    /**
     * 展开状态下操作部分图标的颜色
     */
    val expandedActionImageTint: Color,
) {
    /**
     * Two instances are equal only when every property matches. A new property must be added here,
     * in hashCode and in toString together. Otherwise styles that differ in it would compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class is final, so this check only accepts ExpandableTextStyle instances and rejects
        // null.
        if (other !is ExpandableTextStyle) return false

        // The check order changes only which mismatch returns false first, not the result.
        if (textStyle != other.textStyle) return false
        if (actionTextStyle != other.actionTextStyle) return false
        if (ellipsis != other.ellipsis) return false
        if (expandActionText != other.expandActionText) return false
        if (collapseActionText != other.collapseActionText) return false
        if (collapsedActionSpacing != other.collapsedActionSpacing) return false
        if (expandedActionSpacing != other.expandedActionSpacing) return false
        if (collapsedActionImageVector != other.collapsedActionImageVector) return false
        if (expandedActionImageVector != other.expandedActionImageVector) return false
        if (collapsedActionImageTint != other.collapsedActionImageTint) return false
        if (expandedActionImageTint != other.expandedActionImageTint) return false

        return true
    }

    /**
     * Folds the field hashes with multiplier 31 over the same properties equals compares, so equal
     * styles hash equally. With two fields hashing to 2 and 5 the result is 31*2+5 = 67. Int
     * overflow wraps silently.
     */
    override fun hashCode(): Int {
        var result = textStyle.hashCode()
        result = 31 * result + actionTextStyle.hashCode()
        result = 31 * result + ellipsis.hashCode()
        result = 31 * result + expandActionText.hashCode()
        result = 31 * result + collapseActionText.hashCode()
        result = 31 * result + collapsedActionSpacing.hashCode()
        result = 31 * result + expandedActionSpacing.hashCode()
        result = 31 * result + collapsedActionImageVector.hashCode()
        result = 31 * result + expandedActionImageVector.hashCode()
        result = 31 * result + collapsedActionImageTint.hashCode()
        result = 31 * result + expandedActionImageTint.hashCode()
        return result
    }

    /**
     * Dp and Color values print through their own toString.
     */
    override fun toString(): String =
        "ExpandableTextStyle(" +
            "textStyle=$textStyle, " +
            "actionTextStyle=$actionTextStyle, " +
            "ellipsis=$ellipsis, " +
            "expandActionText=$expandActionText, " +
            "collapseActionText=$collapseActionText, " +
            "collapsedActionSpacing=${collapsedActionSpacing.toString()}, " +
            "expandedActionSpacing=${expandedActionSpacing.toString()}, " +
            "collapsedActionImageVector=$collapsedActionImageVector, " +
            "expandedActionImageVector=$expandedActionImageVector, " +
            "collapsedActionImageTint=${collapsedActionImageTint.toString()}, " +
            "expandedActionImageTint=${expandedActionImageTint.toString()}" +
            ")"
}
