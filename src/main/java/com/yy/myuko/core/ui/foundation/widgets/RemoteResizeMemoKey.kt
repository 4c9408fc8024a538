/*
 * This memo key compares URL, first tier index and rounded aspect by value, so equal slot shapes
 * share one entry. hashCode combines the same three fields, which keeps it consistent with equals.
 */
package com.yy.myuko.core.ui.foundation.widgets

/**
 * 远程缩放 URL 列表的 memo 键。
 *
 * `aspect20` 为 `高×20/宽` 的向上取整。
 */
class RemoteResizeMemoKey(
    val url: String,
    val firstTier: Int,
    val aspect20: Long,
) {
    override fun equals(other: Any?): Boolean =
        other is RemoteResizeMemoKey &&
            url == other.url &&
            firstTier == other.firstTier &&
            aspect20 == other.aspect20

    override fun hashCode(): Int = ((url.hashCode() * 31) + firstTier) * 31 + aspect20.hashCode()

    override fun toString(): String =
        "RemoteResizeMemoKey(url=$url, firstTier=$firstTier, aspect20=$aspect20)"
}
