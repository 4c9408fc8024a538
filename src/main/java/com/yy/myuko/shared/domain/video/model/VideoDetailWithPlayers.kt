/*
 * Holds one video's full detail together with its ordered list of player entries, and computes
 * player values from that list again on every access instead of storing them.
 */
package com.yy.myuko.shared.domain.video.model

import com.yy.myuko.shared.domain.home.model.HomeVideoTag

/**
 * Fields without defaults must be passed by every caller; the rest fall back to empty strings,
 * zero, false, empty lists or null when omitted.
 */
data class VideoDetailWithPlayers(
    val id: String,
    val title: String,
    val subTitle: String,
    val coverUrl: String,
    val posterUrl: String,
    val description: String,
    val tags: List<VideoStyleTag>,
    val badgeTag: HomeVideoTag? = null,
    val score: Double,
    val totalEpisodes: Int,
    val isHot: Boolean,
    val isRecommend: Boolean,
    val isExclusive: Boolean,
    val players: List<PlayerEntry>,
    val alias: String = "",
    val currentEpisodes: Int = 0,
    val isFinished: Boolean = false,
    val categoryId: String = "",
    val categoryName: String = "",
    val typeNames: List<String> = emptyList(),
    val area: String = "",
    val language: String = "",
    val year: Int = 0,
    val director: String = "",
    val actors: String = "",
    val updateSchedule: String = "",
    val playCount: Long = 0L,
    val collectCount: Long = 0L,
    val scoreCount: Long = 0L,
    val quality: String = "",
    val keywords: String = "",
    val customText: String = "",
    val defaultAspectRatio: String? = null,
    val videoStatus: Int? = null,
    val autoPlay: Boolean = false,
    val seasons: List<VideoSeason> = emptyList(),
    val episodeCountsUnknown: Boolean = false
) {
    /**
     * Takes the code of the first entry, so list order decides the default; null when players is
     * empty.
     */
    val defaultPlayerCode: String?
        get() = players.firstOrNull()?.code

    val hasAvailablePlayers: Boolean
        get() = players.isNotEmpty()

    /**
     * With one entry hasAvailablePlayers is true but this is false; both are true from two entries
     * up.
     */
    val hasMultiplePlayers: Boolean
        get() = players.size > 1

    /**
     * Keeps the order of players and repeats a code if two entries share it.
     */
    val playerCodes: List<String>
        get() = players.map { it.code }
}
