package com.yy.myuko.shared.presentation.screen.episode

/**
 * 画质中继切换的结果。
 */
sealed interface QualityRelayResult {
    /**
     * 中继切换成功，携带新的播放代次。
     */
    data class Switched(val playbackGeneration: Long) : QualityRelayResult

    /**
     * 中继未完成而回退；reason 为回退原因。
     */
    data class Fallback(val reason: String, val waited: Boolean = false) : QualityRelayResult

    /**
     * 中继失败；reason 为失败原因。
     */
    data class Failed(val reason: String) : QualityRelayResult
}

/**
 * 中继失败后是否退回软切换（在当前播放器上换源）。被取消的中继与旧播放器已播完（old_ended）
 * 不再切换；standby 丢失、出错或超时则退回软切换。
 */
internal fun qualityRelayFailureFallsBackToSoftSwitch(reason: String): Boolean =
    reason != "cancelled" && reason != "old_ended"
