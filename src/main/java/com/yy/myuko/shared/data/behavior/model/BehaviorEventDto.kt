package com.yy.myuko.shared.data.behavior.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One behaviour event as the report op sends it. */
@Serializable
data class BehaviorEventDto(
    val eventType: String,
    val clientTime: Long,
    val sessionId: String? = null,
    val objId: String? = null,
    val episodeNum: Int? = null,
    val position: Int? = null,
    val source: String? = null,
    val page: String? = null,
    val scene: String? = null,
    val durationMs: Long? = null,
    val appVersion: String? = null,
    val properties: Map<String, String>? = null,
    val extra: JsonObject? = null,
)
