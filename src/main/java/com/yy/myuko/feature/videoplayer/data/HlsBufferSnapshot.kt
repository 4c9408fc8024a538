/*
 * Holds per-segment buffer state; tableTag is the segment count plus the head URI's hash in hex.
 */
package com.yy.myuko.feature.videoplayer.data

internal data class HlsBufferSnapshot(
  val epoch: Long,
  val segments: List<HlsBufferSegment>,
  private val headHash: Int,
) {
  val tableTag: String
    get() = "${segments.size}/${headHash.toUInt().toString(16)}"
}
