package com.yy.myuko.shared.presentation.screen.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * 侧边导航顶部的状态栏带:首页把页头底色写进来,侧栏绘制时读取;null 为不画。
 */
class SideNavStatusBarBand {
    private var color: Int? by mutableStateOf(null)

    val argb: Int?
        get() = color

    fun setArgb(value: Int?) {
        color = value
    }
}

/**
 * 当前侧边导航提供的状态栏带；未提供时为 null。
 * Static local, so a new provided band recomposes the whole subtree under the provider.
 * Readers must handle null when no band is provided.
 */
val LocalSideNavStatusBarBand = staticCompositionLocalOf<SideNavStatusBarBand?> { null }

/**
 * 需要补状态栏带时返回侧边导航容器色，否则返回 null。
 */
fun sideNavStatusBarBandColor(
    needsAndroidSideNavStatusBarScrim: Boolean,
    sideNavContainerColor: Int?,
): Int? {
    // The color passes through unchanged, so a null color still yields null even when a scrim
    // is needed.
    if (needsAndroidSideNavStatusBarScrim) {
        return sideNavContainerColor
    }
    return null
}
