package com.yy.myuko.feature.danmaku.emote

import androidx.compose.runtime.Immutable

/**
 * A single emote occurrence inside a danmaku's display text.
 *
 * [start]/[end] are UTF-16 offsets into the source string (end exclusive). [id] is the emote id
 * (e.g. `heart`).
 */
@Immutable
data class DanmakuEmoteSpan(
  val start: Int,
  val end: Int,
  val id: String,
)
