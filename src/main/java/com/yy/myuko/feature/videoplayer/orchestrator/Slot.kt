/*
 * Immutable slot record; the orchestrator stores copies to change state, saved position or LRU
 * stamp lastUsedAt.
 */
package com.yy.myuko.feature.videoplayer.orchestrator

import com.yy.myuko.feature.videoplayer.player.Playable
import org.openani.mediamp.MediampPlayer

data class Slot(
  val tag: EpisodeTag,
  val state: SlotState,
  val player: MediampPlayer?,
  val playable: Playable?,
  val savedPositionMs: Long,
  val lastUsedAt: Long,
)
