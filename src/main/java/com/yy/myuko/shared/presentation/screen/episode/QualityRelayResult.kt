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
