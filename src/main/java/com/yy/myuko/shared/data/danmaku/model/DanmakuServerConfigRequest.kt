/*
 * Request body asking for danmaku server settings for a single videoId.
 */
package com.yy.myuko.shared.data.danmaku.model

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuServerConfigRequest(
    val videoId: String,
)
