/*
 * When enabled, apply swaps names for a fixed long name, but the lazy flag here is false.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

object EpisodeNameMockDebug {
  private val cached: Boolean by lazy { false }

  /** 启用时用固定的长名替换集名。 */
  fun apply(
    name: String,
    episodeNum: Int,
  ): String =
    if (!enabled()) name else longName(episodeNum)

  fun enabled(): Boolean = cached

  fun longName(episodeNum: Int): String {
    // Episode numbers of zero or below use the first-episode prefix.
    val prefix = if (episodeNum > 0) "第${episodeNum}集" else "第一集"
    return "$prefix 少年踏上漫长旅途的第一个清晨"
  }
}
