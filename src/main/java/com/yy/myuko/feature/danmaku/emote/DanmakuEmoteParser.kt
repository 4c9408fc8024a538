package com.yy.myuko.feature.danmaku.emote

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object DanmakuEmoteParser {

  private val NONE: List<DanmakuEmoteSpan> = emptyList()

  /**
   * Extracts emote spans from [text] for the given [set].
   *
   * Recognized tokens are `[id]` where `id` exists in the set. Unknown tokens are ignored. At most
   * [maxCount] spans are returned.
   */
  fun parse(text: String, set: DanmakuEmoteSet, maxCount: Int = 5): List<DanmakuEmoteSpan> {
    var open = text.indexOf('[')
    if (open < 0 || maxCount <= 0) return NONE
    var result: ArrayList<DanmakuEmoteSpan>? = null
    while (open >= 0) {
      var close = -1
      var i = open + 1
      while (i < text.length) {
        val c = text[i]
        if (c == ']') {
          close = i
          break
        }
        if (c == '[') break // nested opener: restart from this bracket
        i++
      }
      if (close < 0) {
        // A '[' before any ']' restarts the scan at that bracket. Reaching the end with no ']'
        // means no later token can close, so parsing stops.
        open = if (i < text.length) i else -1
        continue
      }
      // An empty `[]` is skipped without a set lookup.
      val id = if (close > open + 1) set.idOf(text.substring(open + 1, close)) else null
      if (id != null) {
        if (result == null) result = ArrayList(2)
        result.add(DanmakuEmoteSpan(start = open, end = close + 1, id = id))
        if (result.size >= maxCount) break
      }
      // Scanning resumes after the closing bracket, so spans never overlap.
      open = text.indexOf('[', close + 1)
    }
    return result ?: NONE
  }
}
