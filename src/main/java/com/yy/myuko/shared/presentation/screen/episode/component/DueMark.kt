package com.yy.myuko.shared.presentation.screen.episode.component

/**
 * 以 [key] 区分的标记。
 */
internal data class DueMark(val key: Any?)
