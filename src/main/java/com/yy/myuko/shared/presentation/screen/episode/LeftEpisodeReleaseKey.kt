package com.yy.myuko.shared.presentation.screen.episode

/**
 * 按 tag 与 arm 序号区分的离集释放键。
 */
internal data class LeftEpisodeReleaseKey(private val tag: String, private val armSeq: Long)
