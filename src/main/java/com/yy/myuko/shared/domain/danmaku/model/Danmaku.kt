/*
 * Holds one danmaku comment tied to an episode by EpisodeKey, with its playback time in
 * milliseconds, its style and type, and optional author, like, skin and permission fields that
 * default to empty or off.
 */
package com.yy.myuko.shared.domain.danmaku.model

import com.yy.myuko.shared.domain.episode.model.EpisodeKey

data class Danmaku(
    val id: String,
    val episodeKey: EpisodeKey,
    val content: String,
    val timeMs: Long,
    val color: String,
    val fontSize: Int,
    val type: DanmakuType,
    val author: String = "",
    val likes: Int = 0,
    val skinId: String? = null,
    val effect: String? = null,
    val isSelf: Boolean = false,
    val authorType: String = "user",
    val canReport: Boolean = false,
    val canBlock: Boolean = false,
    val reportableTarget: Boolean = false,
    val liked: Boolean? = null,
    val advanced: Boolean = false,
)
