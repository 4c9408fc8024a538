/*
 * Holds the danmaku fold settings, with two ready-made presets in the companion and the range each
 * numeric field is meant to fall in.
 */
package com.yy.myuko.shared.domain.danmaku.model

/** 弹幕折叠配置 */
data class DanmakuFoldConfig(
    val enabled: Boolean,
    val mode: DanmakuFoldMode = DanmakuFoldMode.Merge,
    val windowSec: Int = 30,
    val minCount: Int = 5,
    val displayNum: Int = 2
) {
    companion object {
        /** 默认 fold 对象：全关 */
        val Off = DanmakuFoldConfig(enabled = false)

        /** 前端兜底：window=20s / minCount=2 */
        val Client = DanmakuFoldConfig(
            enabled = true,
            mode = DanmakuFoldMode.Merge,
            windowSec = 20,
            minCount = 2,
            displayNum = 2
        )

        /**
         * Both presets fall inside these ranges; for example, Client's windowSec of 20 lies in
         * 1..300 and its minCount of 2 is the lowest allowed.
         */
        val WINDOW_SEC_RANGE = 1..300
        val MIN_COUNT_RANGE = 2..100
        val DISPLAY_NUM_RANGE = 1..5
    }
}
