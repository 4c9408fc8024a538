package com.yy.myuko.feature.videoplayer.orchestrator

/** 单集标签:槽位的身份键。 */
@JvmInline value class EpisodeTag(val value: String)
