package com.yy.myuko.feature.videoplayer.player

/**
 * The arming uri together with the slow-block marks recorded before it.
 */
internal data class SlowBlockRepeatCheck(val armedUri: String, val priorMarks: List<SlowBlockMark>)
