/*
 * Models danmaku list loading as idle, loading with an attempt count, or failed with its
 * throwable.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

/** 弹幕列表的载入状态：空闲、载入中（第几次尝试）、失败。 */
sealed interface DanmakuLoadingState {
    data object Idle : DanmakuLoadingState

    data class Loading(val attempt: Int = 0) : DanmakuLoadingState

    data class Error(val error: Throwable) : DanmakuLoadingState
}
