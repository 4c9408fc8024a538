/*
 * Serializable building blocks nested inside notice payloads. Every field has a default, so a key
 * missing from the JSON decodes to that default instead of failing.
 */
package com.yy.myuko.shared.data.notification.model

import kotlinx.serialization.Serializable

/** 富文本：按顺序的片段；带 action 的片段是链接。 */
@Serializable
data class RichTextApi(
    val segments: List<RichTextSegmentApi> = emptyList(),
)

/**
 * One piece of rich text; a non-null action makes it a link when mapped to the domain.
 */
@Serializable
data class RichTextSegmentApi(
    val text: String = "",
    val action: RouteActionApi? = null,
)

/** 站内跳转：路由名与参数。 */
@Serializable
data class RouteActionApi(
    val route: String = "",
    val params: Map<String, String> = emptyMap(),
)

/** 通知里引用的视频（含分集文案与是否仍可看）。 */
@Serializable
data class VideoRefApi(
    val id: String = "",
    val title: String = "",
    val episodeLabel: String = "",
    val cover: String = "",
    val isAvailable: Boolean = true,
)

@Serializable
data class VideoBriefApi(
    val id: String = "",
    val title: String = "",
    val cover: String = "",
)

/** 追剧更新：类型、更新到的集数与总集数。 */
@Serializable
data class UpdateInfoApi(
    val type: String = "",
    val episodeNumber: Int = 0,
    val totalEpisodes: Int = 0,
)

/**
 * Whether a feedback thread has been answered, with the label to show.
 */
@Serializable
data class ReplyStatusApi(
    val replied: Boolean = false,
    val label: String = "",
)

@Serializable
data class FeedbackTagApi(
    val label: String = "",
    val type: String = "",
)
