package com.yy.myuko.shared.presentation.screen.episode.widget

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp

/**
 * How the tab row is laid out: the spacing between tab groups, the danmaku entry's label and
 * whether the danmaku control moves to a row of its own.
 */
data class TabBarLayoutPlan(
    val tabSpacing: Dp,
    val danmakuLabel: String,
    val danmakuOnOwnRow: Boolean,
)

/** Widths measured for the tab row, with the [plan] chosen from them. */
data class TabBarMetrics(
    val badgeSlotWidth: Dp,
    val commentSlotWidth: Dp,
    val reviewSlotWidth: Dp,
    val plan: TabBarLayoutPlan,
    val danmakuGap: Dp,
    val danmakuControlWidth: Dp,
)

/** False when the system animator duration scale is 0 (animations turned off in the settings). */
@Composable
fun rememberSystemAnimationsEnabled(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
    }
}

/** The tab counts to show; no fake counts are configured, so the given ones come back. */
@Composable
fun rememberDebugFakeTabCounts(commentCount: Int, reviewCount: Int): Pair<Int, Int> =
    commentCount to reviewCount
