/*
 * Records a buffering change with its network snapshot and two flags.
 */
package com.yy.myuko.feature.videoplayer.data

internal data class PlaybackBufferingEvent(
  val buffering: Boolean,
  val snapshot: PlaybackNetworkSnapshot,
  val synthetic: Boolean,
  val continuation: Boolean,
)
