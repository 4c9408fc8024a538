package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.animation.EnterExitState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.window.core.layout.WindowSizeClass
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.shared.presentation.screen.main.LocalMainTabActive

fun WindowSizeClass.isHomeVipDockable(): Boolean = !homeVipReservesEndViewport(this)

/** Home 是否正处于进入动画中：目标状态为可见，而当前状态尚未可见。 */
@Composable
private fun isNavigationEntering(): Boolean {
    val transition = LocalAnimatedVisibilityScope.current.transition
    return transition.targetState == EnterExitState.Visible &&
        transition.currentState != EnterExitState.Visible
}

@Composable
fun rememberContinueWatchingCountdownProgress(
    itemKey: Any,
    running: Boolean,
    onFinished: () -> Unit,
): Float {
    // Read through updated state so a new onFinished lambda is used without restarting the
    // countdown.
    val currentOnFinished by rememberUpdatedState(onFinished)
    val progress = remember(itemKey) { mutableFloatStateOf(1f) }

    LaunchedEffect(itemKey, running) {
        if (!running) return@LaunchedEffect
        // Each time running turns true the countdown restarts from full rather than resuming.
        progress.floatValue = 1f
        val durationNanos = CONTINUE_WATCHING_DISPLAY_DURATION.inWholeNanoseconds
        // Elapsed time is measured from the first frame after launch, not from when running
        // changed.
        val startFrameNanos = withFrameNanos { frameNanos -> frameNanos }
        // 时长不为正时无需倒计时，直接结束
        if (0L >= durationNanos) {
            currentOnFinished()
            return@LaunchedEffect
        }
        while (true) {
            val frameNanos = withFrameNanos { frameNanos -> frameNanos }
            val elapsedNanos = frameNanos - startFrameNanos
            // With a quarter of the duration elapsed, progress is 0.75. The clamp keeps a late
            // final frame from going below 0.
            progress.floatValue = (1.0 - elapsedNanos.toDouble() / durationNanos.toDouble())
                .toFloat()
                .coerceIn(0f, 1f)
            if (elapsedNanos >= durationNanos) {
                currentOnFinished()
                return@LaunchedEffect
            }
        }
    }

    return progress.floatValue
}

// ── 首页活跃跟踪 ──────────────────────────
/**
 * 按当前 tab 是否选中向 [ReportHomeScreenActive] 汇报首页活跃状态，并返回该选中状态。
 */
@Composable
internal fun reportHomeScreenActiveByTab(onActiveChanged: (Boolean) -> Unit): Boolean =
    LocalMainTabActive.current.also { mainTabActive ->
        ReportHomeScreenActive(
            active = mainTabActive,
            onActiveChanged = onActiveChanged,
        )
    }

/**
 * Only a missing slot id auto-dismisses.
 */
fun continueWatchingAutoDismisses(slotId: String?): Boolean = slotId == null

fun isNoticeSlotOpen(
    slotRequested: Boolean,
    slotBlocked: Boolean,
    hasNoticeSlot: Boolean,
): Boolean = slotRequested && !slotBlocked && hasNoticeSlot
fun nextHomeVipDocked(
    currentDocked: Boolean,
    offsetX: Float,
    offsetY: Float,
): Boolean =
    if (offsetX == 0f && offsetY == 0f) currentDocked else true
fun shouldReserveEndForVipRedeem(
    redeemShown: Boolean,
    redeemDismissed: Boolean,
    hasEndSlot: Boolean,
): Boolean = redeemShown && !redeemDismissed && hasEndSlot
