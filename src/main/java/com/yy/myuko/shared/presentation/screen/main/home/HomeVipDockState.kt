/*
 * Tracks whether the home VIP floating entry is docked, and brings it back to the full capsule
 * once scrolling settles. Scroll callbacks from two nested scroll connections reach onScroll,
 * which docks the entry and bumps a tick counter. expandWhenSettled combines those ticks with a
 * load-trigger flow, and collectLatest restarts a delay on every emission. It expands only if the
 * delay finishes while no trigger is active and the entry is still docked. The Saver persists only
 * the docked flag.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlinx.coroutines.flow.collectLatest

/**
 * 首页 VIP 浮动入口的吸附状态。
 *
 * 吸附由滚动驱动（见 [nextHomeVipDocked]）。
 */
@Stable
class HomeVipDockState(initialDocked: Boolean = false) {
    /**
     * Held as Compose state so composables that read docked recompose when it changes.
     */
    private val dockedState = mutableStateOf(initialDocked)
    /** 每次滚动 +1，用于重启 settle 计时。 */
    private val scrollTicks = kotlinx.coroutines.flow.MutableStateFlow(0)

    val docked: Boolean get() = dockedState.value

    /** 主列表：滚动驱动吸附。 */
    val connection: NestedScrollConnection = object : NestedScrollConnection {
        // Returning Offset.Zero consumes nothing, so this only observes scrolling and leaves the
        // offsets to other nested scroll parents.
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            onScroll(consumed.y, available.y)
            return Offset.Zero
        }
    }

    /** 顶/底哨兵：只在有向下溢出（available.y > 0）时驱动吸附。 */
    val edgeConnection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // Zero or upward overflow from the sentinels is ignored completely, including any
            // consumed distance.
            if (available.y > 0f) onScroll(consumed.y, available.y)
            return Offset.Zero
        }
    }

    private fun onScroll(consumedY: Float, availableY: Float) {
        // Zero-zero events are skipped, so they neither dock nor restart the timer. Past this
        // guard, nextHomeVipDocked always returns true, so any real scroll docks.
        if (consumedY == 0f && availableY == 0f) return
        setDocked(nextHomeVipDocked(docked, consumedY, availableY))
        scrollTicks.value = scrollTicks.value + 1
    }

    /** 展开为完整胶囊。 */
    fun expand() { setDocked(false) }
    private fun setDocked(value: Boolean) { dockedState.value = value }

    /** 滚动或 [isLoadTrigger] 变化都会重启计时；连续 [settleMs] 内未触发且仍吸附时展开为完整胶囊。 */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    suspend fun expandWhenSettled(isLoadTrigger: kotlinx.coroutines.flow.StateFlow<Boolean>, settleMs: Long = 1000L) {
        // combine emits when either source changes. Since scrollTicks starts at 0, a first
        // emission comes as soon as isLoadTrigger has a value.
        kotlinx.coroutines.flow.combine(scrollTicks, isLoadTrigger) { _, triggering -> triggering }
            .collectLatest { triggering ->
                if (!triggering && docked) {
                    // collectLatest cancels this delay when a new tick or trigger value arrives.
                    // For example, with settleMs 1000 and scrolls at 0 ms and 600 ms, expansion
                    // happens at about 1600 ms.
                    kotlinx.coroutines.delay(settleMs)
                    expand()
                }
            }
    }

    companion object {
        /**
         * Only docked is saved, so scrollTicks restarts at 0 after restore.
         */
        val Saver: Saver<HomeVipDockState, Boolean> = Saver(
            save = { it.docked },
            restore = { HomeVipDockState(it) },
        )
    }
}

/**
 * With no provider, composables get a fresh, separate state instance.
 */
val LocalHomeVipDockState: ProvidableCompositionLocal<HomeVipDockState> =
    compositionLocalOf { HomeVipDockState() }

/**
 * Returns currentDocked only when both offsets are zero. Any nonzero value, of either sign, gives
 * true, so this never undocks; only expand does.
 */
fun nextHomeVipDocked(
    currentDocked: Boolean,
    offsetX: Float,
    offsetY: Float,
): Boolean =
    if (offsetX == 0f && offsetY == 0f) currentDocked else true
