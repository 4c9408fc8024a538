/*
 * Records an engine change; from and reason are public, while to stays private.
 */
package com.yy.myuko.feature.videoplayer.data

data class PlaybackEngineSwitch(
  val from: String,
  private val to: String,
  val reason: String,
)
