/*
 * Names the four steps a visible switch cover passes through, in order; no cover is a null phase.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

/** 切集遮罩的阶段：遮住、保持、等待稳定、淡出。 */
enum class SwitchCoverPhase {
    Covered,
    Holding,
    Settling,
    Fading,
}
