/*
 * Displays an integer count that rolls up linearly to its target. A launched effect drives the
 * shown state, restarting whenever target or animate changes. The first animated change rolls from
 * the modular start value over 1800 ms, and later ones roll from the current shown value. The
 * returned derived state picks what to display.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** 30 초과·10000000 미만인 개수의 롤 시작값: 30으로 나눈 나머지(0이면 30). 범위 밖이면 null. */
internal fun tabCountStartValue(count: Int): Int? {
    // Counts of 30 or less, or of ten million and more, get no start value.
    if (count <= 30 || count >= 10000000) return null
    val rem = count % 30
    // For 95 the remainder 5 is returned, and for 90 the remainder 0 becomes 30, so the start
    // stays within 1 to 30.
    return rem.takeIf { it != 0 } ?: 30
}

/** 델타에 비례한 롤 시간(ms), 240~1800으로 클램프. */
internal fun tabCountRollDurationMs(delta: Int): Int =
    (delta * 80L).coerceIn(240L, 1800L).toInt()

/**
 * 목표 [target]까지 올라가는 정수 카운트 — 첫 진입 시 [tabCountStartValue]에서 1800ms 동안 롤,
 * 이후에는 [tabCountRollDurationMs]로 구한 시간 동안 현재 표시 값에서 롤.
 */
@Composable
internal fun rememberAnimatedTabCount(target: Int, animate: Boolean): State<Int> {
    val shown = remember { mutableIntStateOf(if (animate) tabCountStartValue(target) ?: target else target) }
    // Cleared by the first effect run that gets past the early return, so later targets roll from
    // the shown value.
    val pendingEntry = remember { mutableStateOf(true) }

    LaunchedEffect(target, animate) {
        // Disabled animation or a target of zero or less jumps straight to the target and leaves
        // the pending flag set.
        if (!animate || target <= 0) {
            shown.intValue = target
            return@LaunchedEffect
        }
        val isFirstChange = pendingEntry.value
        pendingEntry.value = false
        val start: Int
        val durationMs: Int
        if (isFirstChange) {
            start = tabCountStartValue(target) ?: target
            durationMs = 1800
        } else {
            start = shown.intValue
            // A delta of 10 gives 800 ms, 2 is raised to 240 ms and 50 is capped at 1800 ms.
            durationMs = tabCountRollDurationMs(target - start)
        }
        // Falling or unchanged counts and very large targets jump straight to the target.
        if (target >= 10000000 || start >= target) {
            shown.intValue = target
            return@LaunchedEffect
        }
        shown.intValue = start
        animate(
            initialValue = start.toFloat(),
            targetValue = target.toFloat(),
            animationSpec = tween(
                durationMillis = durationMs,
                easing = LinearEasing,
            ),
        ) { value, _ ->
            shown.intValue = value.roundToInt().coerceIn(start, target)
        }
        // Sets the exact target after the last rounded frame.
        shown.intValue = target
    }
    // 진입 대기 중이면 시작값, 아니면 목표를 넘지 않는 표시 값.
    return remember(target, animate) {
        derivedStateOf {
            when {
                !animate || target <= 0 -> target
                // Capping hides a shown value above a lowered target until the restarted effect
                // replaces it.
                !pendingEntry.value -> shown.intValue.coerceAtMost(target)
                else -> tabCountStartValue(target) ?: target
            }
        }
    }
}
