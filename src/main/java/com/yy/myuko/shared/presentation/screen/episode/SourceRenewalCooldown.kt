package com.yy.myuko.shared.presentation.screen.episode

/** 源续期冷却记录：集 tag、播放代次、续期的 playlistUrl 与续期时刻。 */
internal data class SourceRenewalCooldown(
    val episodeTag: String,
    val playbackGeneration: Long,
    val playlistUrl: String,
    val renewedAtMs: Long,
)
