/*
 * Keeps one process-wide last visible list together with its episode tag. Each remember call
 * overwrites it, and recall returns it only for an equal tag, so two null tags also match.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline

import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel

/**
 * 最近一次交给 UI 的可见列表及其集 tag；新状态的列表尚未算好时，同一集可先显示它。
 */
object VisibleDanmakuFallback {
    private class Entry(val tag: String?, val list: List<DanmakuUiModel>)

    @Volatile
    private var last: Entry? = null

    fun remember(tag: String?, list: List<DanmakuUiModel>) {
        last = Entry(tag, list)
    }

    /** [tag] 的最近可见列表；tag 不同或未记录时为 null。 */
    fun recall(tag: String?): List<DanmakuUiModel>? = last?.takeIf { it.tag == tag }?.list
}
