/*
 * Holds one danmaku comment as the episode screen shows it: its text, timing, style and placement,
 * plus flags and counts for reporting, blocking and likes.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.feature.danmaku.api.PositionedDanmakuSpec
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect

/**
 * Every field after location has a default, so callers must supply only the first six.
 */
data class DanmakuUiModel(
  val id: String,
  val content: String,
  val timeMs: Long,
  val color: String,
  val fontSize: Int,
  val location: DanmakuLocation,
  val isSelf: Boolean = false,
  val authorId: String = "",
  val canReport: Boolean = false,
  val canBlock: Boolean = false,
  val reportableTarget: Boolean = false,
  val likes: Int = 0,
  val liked: Boolean? = null,
  val positioned: PositionedDanmakuSpec? = null,
  val skinId: String? = null,
  val effect: DanmakuEffect = DanmakuEffect.NONE,
)
