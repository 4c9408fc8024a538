/*
 * Turns successive snapshots of visible video ids into impression and swipe_away events sent to
 * sink. update compares each snapshot with shownAt, markInteracted suppresses a later swipe_away,
 * and flush closes every open exposure and resets both collections. The clock is injected through
 * nowMillis.
 */
package com.yy.myuko.shared.presentation.screen.film.component

import com.yy.myuko.core.platform.currentTimeMillis

import java.util.HashSet
import java.util.LinkedHashMap

// 沉浸流曝光追踪：纯逻辑状态机。每个视频记首次可见时间，首次可见时上报 "impression"；
// 离开可见集合（或 flush）时：
//   - 可见期间没有交互 → "swipe_away"，dwell_ms = 切走时 − 首次可见时
//   - 可见期间出现过交互 → 不上报
internal class FilmFlowExposure(
  private val sink: (kind: String, videoId: String, dwellMs: Int?) -> Unit,
  private val nowMillis: () -> Long = { currentTimeMillis() },
) {
  private val shownAt = LinkedHashMap<String, Long>() // videoId → 首次可见 wall ms
  private val interacted = HashSet<String>()

  // 当前可见集合变化：离开可见集合的按是否交互判定；新进入可见的记 shownAt 并上报曝光。
  // 一次 update 内只取一次当前时间。
  fun update(visibleIds: List<String>) {
    // -1 means the clock has not been read yet; it is read at most once per update, so all events
    // from one call share a timestamp.
    var now = -1L
    if (shownAt.isNotEmpty()) {
      val iterator = shownAt.entries.iterator()
      while (iterator.hasNext()) {
        val (videoId, startedAt) = iterator.next()
        if (videoId !in visibleIds) {
          iterator.remove()
          // remove also clears the mark, so a video that becomes visible again is tracked afresh.
          if (!interacted.remove(videoId)) {
            if (now < 0L) now = nowMillis()
            // A video shown at 1000 and gone at 3500 gives dwell_ms 2500.
            sink("swipe_away", videoId, (now - startedAt).toInt())
          }
        }
      }
    }
    visibleIds.forEach { videoId ->
      if (videoId !in shownAt) {
        if (now < 0L) now = nowMillis()
        shownAt[videoId] = now
        sink("impression", videoId, null)
      }
    }
  }

  // 记下交互；该视频离开可见集合或 flush 时不再上报 "swipe_away"
  fun markInteracted(videoId: String) {
    interacted += videoId
  }

  fun flush() {
    if (shownAt.isNotEmpty()) {
      val now = nowMillis()
      shownAt.forEach { (videoId, startedAt) ->
        if (videoId !in interacted) sink("swipe_away", videoId, (now - startedAt).toInt())
      }
    }
    // After clearing, the next update reports every visible id as a new impression.
    shownAt.clear()
    interacted.clear()
  }
}
