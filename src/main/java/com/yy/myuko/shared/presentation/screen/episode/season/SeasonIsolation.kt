package com.yy.myuko.shared.presentation.screen.episode.season

/** 换季（换 videoId）后丢弃属于旧视频的异步结果；关掉时不做跨 videoId 检查。 */
const val SEASON_ISOLATION_ENABLED: Boolean = true
