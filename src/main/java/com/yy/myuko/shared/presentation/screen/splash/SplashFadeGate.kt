/*
 * Provides a one-way gate that releases the home list once the splash fade ends.
 * SplashFadeCompletionEffect watches a snapshot-backed predicate and sets SplashFadeGate the first
 * time it holds. Because the gate is snapshot state, composables reading isCompleted recompose
 * when it flips.
 */
package com.yy.myuko.shared.presentation.screen.splash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.first

/**
 * 监听开屏渐隐结束:`shownAndOpaque` 首次为 true 时 [SplashFadeGate.markCompleted] 置位,之后不再收集。
 * 判定用回调传入,读取的须是 Compose 快照状态。
 */
@Composable
internal fun SplashFadeCompletionEffect(shownAndOpaque: () -> Boolean) {
    // 一旦达成即置位
    LaunchedEffect(Unit) {
        // snapshotFlow re-evaluates only when snapshot state read inside changes. first suspends
        // until true, then stops collecting. If the effect leaves composition earlier, the gate is
        // never set.
        snapshotFlow(shownAndOpaque)
            .first { it }
        SplashFadeGate.markCompleted()
    }
}

/**
 * 开屏态是否已放行首页列表:广告 / 已结束均是,其余状态不放行。
 */
internal fun splashPhaseReleasesHomeList(state: SplashState): Boolean =
    state is SplashState.Showing.Ad || state is SplashState.Finished

/**
 * 开屏渐隐完成的一次性闸门,置位后首页列表放行。读的是快照状态,组合中读取会随置位重组。
 */
object SplashFadeGate {
    private val completed = mutableStateOf(false)

    fun isCompleted(): Boolean = completed.value

    fun markCompleted() {
        // Nothing resets this, so the gate stays open for the life of the process.
        completed.value = true
    }
}
