/*
 * Stages of a timed-out quality switch: reverting, or already reverted.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 切换清晰度超时后的阶段：回退中、已回退。 */
enum class PlaybackQualitySwitchTimeoutStage {
    Reverting,
    Reverted,
}
