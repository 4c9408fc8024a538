/*
 * Gives each push one shared start clock, used by both the entering and the exiting slide, and
 * lets callers wait until that push has settled. Three module-level variables hold the current
 * push. episodePushStartClockFor sets them, forgetEpisodePush clears them, and
 * isEpisodePushVisuallySettled reads them.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.awaitCancellation

/**
 * These three are written together by episodePushStartClockFor and cleared together by
 * forgetEpisodePush.
 */
private var lastEpisodePushClock: EpisodePushStartClock? = null
private var lastEpisodePushKey: String? = null
private var lastEpisodePushTargetId: String? = null

val EpisodePushEasing: Easing = FastOutSlowInEasing

/**
 * 逐帧等待进入 [targetId] 的 push 动画结算；超过 [maxFrames] 帧仍未结算则一直挂起直到被取消。
 */
suspend fun awaitEpisodePushVisuallySettled(maxFrames: Int = 300, targetId: () -> String?) {
    // targetId is read again on every frame. If the push is already settled, the function returns
    // at once without waiting a frame.
    var frames = 0
    while (!isEpisodePushVisuallySettled(targetId())) {
        if (frames >= maxFrames) awaitCancellation()
        withFrameNanos { }
        frames++
    }
}

fun episodePushEnterTransition(clock: EpisodePushStartClock): EnterTransition =
    slideInHorizontally(EpisodePushSpec(clock)) { it }

fun episodePushExitTransition(clock: EpisodePushStartClock): ExitTransition =
    slideOutHorizontally(EpisodePushSpec(clock)) { -it }

/** 同一「源入口 → 目标入口」复用上一次的 clock，否则新建并记为当前 push。 */
fun episodePushStartClockFor(initialEntryId: String, targetEntryId: String): EpisodePushStartClock {
    // For example, entries "A" and "B" give the key "A->B".
    val key = "$initialEntryId->$targetEntryId"
    val lastClock = lastEpisodePushClock
    // A repeated pair gets the same clock, so the enter and exit specs built for one push share
    // its timing.
    if (lastClock != null && key == lastEpisodePushKey) return lastClock
    val clock = EpisodePushStartClock()
    lastEpisodePushKey = key
    lastEpisodePushTargetId = targetEntryId
    lastEpisodePushClock = clock
    return clock
}

fun forgetEpisodePush() {
    lastEpisodePushKey = null
    lastEpisodePushTargetId = null
    lastEpisodePushClock = null
}

/** [targetId] 为当前 push 的目标且其 clock 已结算时为 true。 */
fun isEpisodePushVisuallySettled(targetId: String?): Boolean {
    // A null target never counts as settled. After a newer push, the older target also returns
    // false.
    if (targetId != null && targetId == lastEpisodePushTargetId) {
        val clock = lastEpisodePushClock
        if (clock != null && clock.settled) return true
    }
    return false
}
