package com.yy.myuko.shared.presentation.screen.episode

/** 卡顿降档提示的触发原因（[StallPromptTracker] 的裁决结果）。 */
enum class StallPromptTrigger {
    /** 窗口内时长 ≥ 1000ms 的卡顿达 3 段。 */
    Count,

    /** 窗口内卡顿总时长（含进行中一段）≥ 10s。 */
    Total,
}
