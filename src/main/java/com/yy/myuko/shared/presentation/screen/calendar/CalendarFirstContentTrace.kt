package com.yy.myuko.shared.presentation.screen.calendar

import androidx.compose.runtime.internal.StabilityInferred
import com.yy.myuko.shared.presentation.navigation.NavReentryTrace

/**
 * 追新页首屏内容诊断点：首个非空影片列表上屏时落一次 `calendar_first_content`。
 *
 * [emit] 缺省经 [NavReentryTrace] 的进程级实例 `mark` 落点；调用方可传入其他 emit。
 */
@StabilityInferred(parameters = 0)
class CalendarFirstContentTrace(
    private val entry: String,
    private val emit: (String, String) -> Unit = { point, detail -> NavReentryTrace.process.mark(point, detail) },
) {

    private var logged = false

    /**
     * 首个非空影片列表已写入 day 状态时调用。[fromCache] 区分命中缓存还是来自网络；[items] 为该 day 影片数。
     *
     * 幂等：仅首个非空上屏事件落点，返回 true；空列表或已落过返回 false（不落点）。
     */
    fun onFilmListDrawn(day: Int, fromCache: Boolean, items: Int): Boolean {
        // An empty list does not use up the one-shot flag, so a later non-empty list still logs.
        if (logged || items <= 0) return false
        // Set before emit, so a throwing or re-entrant emit can never cause a second log.
        logged = true
        emit(
            "calendar_first_content",
            "entry=$entry day=$day source=${if (fromCache) "cache" else "network"} items=$items",
        )
        return true
    }
}
