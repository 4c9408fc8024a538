/*
 * Holds the Compose state shared by the immersive home scaffold and the banners on its pages.
 * Every field is snapshot state, so any composable that reads it recomposes when the scaffold
 * writes a new measurement. Banner bottoms and overlays are kept per page key, so one page's
 * report never overwrites another's, and a page with no entry reads as null.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerOverlayReport

/**
 * 沉浸式首页 scaffold 与其页面内横幅之间共享的状态：scaffold 写入头部高度、宽度与根坐标，
 * 横幅按页面 key 上报底边位置与头部 overlay。
 */
@Stable
class HomeImmersiveScaffoldState {
    /** 头部（状态栏 + 顶栏）的测量高度，横幅据此在顶部留白。 */
    var headerHeight: Dp by mutableStateOf(0.dp)

    /** 头部底边在根布局中的 y 坐标（px）。 */
    var headerBottomPx: Float by mutableFloatStateOf(0f)

    /** 头部 scrim 的渐变区间（px）。 */
    var fadeRangePx: Float by mutableFloatStateOf(0f)

    /** scaffold 的最大布局宽度（px）。 */
    var widthPx: Int by mutableIntStateOf(0)

    /**
     * The scaffold's origin in the root layout, in px; both values stay 0 until the scaffold
     * writes them.
     */
    var originInRootX: Float by mutableFloatStateOf(0f)
    var originInRootY: Float by mutableFloatStateOf(0f)

    /**
     * Private, so banner bottoms change only through reportBanner; removing an entry on null keeps
     * stale pages out of the map.
     */
    private val bannerBottoms: SnapshotStateMap<String, Float> = mutableStateMapOf()

    /** 各页面横幅上报的 overlay，按页面 key 存放（横幅在组合期间放入、离开时移除）。 */
    val overlays: SnapshotStateMap<String, BannerOverlayReport> = mutableStateMapOf()

    /** 上报横幅底边在根布局中的位置；null 表示该页当前没有横幅。 */
    fun reportBanner(pageKey: String, bottomPx: Float?) {
        if (bottomPx == null) bannerBottoms.remove(pageKey) else bannerBottoms[pageKey] = bottomPx
    }

    /**
     * Null both for a page that never reported and for one that last reported null.
     */
    fun bannerBottomPx(pageKey: String): Float? = bannerBottoms[pageKey]

    fun overlay(pageKey: String): BannerOverlayReport? = overlays[pageKey]
}
