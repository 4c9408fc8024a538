package com.yy.myuko.shared.data.resolve.model

import com.yy.myuko.shared.domain.playback.model.Episode
import kotlinx.serialization.Serializable

/** 线路目录里的一集。 */
@Serializable
data class EpisodeApiItem(
    val episodeNum: Int = 0,
    val title: String = "",
    val playerCode: String = "",
    val url: String = "",
    val isVip: Int = 0,
)

/** resolve.episodes 的应答。 */
@Serializable
data class EpisodesApiData(
    val videoId: String = "",
    val episodes: List<EpisodeApiItem> = emptyList(),
)

/** 目录只带集号与集名；清晰度在起播时经取流接口拿到。 */
fun EpisodeApiItem.toDomainEpisode(): Episode = Episode(
    episodeNum = episodeNum,
    episodeName = title.ifBlank { "第${episodeNum}集" },
    qualities = emptyList(),
)
