/*
 * Holds a serializable snapshot of a favorite entry and converts it to and from the domain
 * FavoriteItem by copying each field by name. The nested series goes through SeriesSnap, and a
 * null series stays null in both directions. With kotlinx.serialization, the fields that have
 * defaults (watchEpisodeNum, watchPlayerCode, posterUrl, series) may be absent from stored data
 * and still decode; every other field must be present.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import kotlinx.serialization.Serializable

/**
 * 收藏快照 DTO。
 * `series` 以 [SeriesSnap] 保存，与 [FavoriteItem] 互相转换。
 */
@Serializable
data class FavoriteSnap(
    val id: String,
    val targetId: String,
    val targetType: Int,
    val videoName: String,
    val coverUrl: String,
    val watchProgress: String,
    val watchEpisodeNum: Int? = null,
    val watchPlayerCode: String? = null,
    val typeItemName: String,
    val isOnline: Boolean,
    val createdAt: Long,
    val updateSchedule: String,
    val customText: String,
    val isFinished: Boolean,
    val totalEpisodes: Int,
    val currentEpisodes: Int,
    val posterUrl: String = "",
    val series: SeriesSnap? = null,
) {
    companion object {
        /**
         * Builds a snapshot from a domain item, converting series with SeriesSnap.of only when it
         * is non-null.
         */
        fun of(f: FavoriteItem) = FavoriteSnap(
            id = f.id,
            targetId = f.targetId,
            targetType = f.targetType,
            videoName = f.videoName,
            coverUrl = f.coverUrl,
            watchProgress = f.watchProgress,
            watchEpisodeNum = f.watchEpisodeNum,
            watchPlayerCode = f.watchPlayerCode,
            typeItemName = f.typeItemName,
            isOnline = f.isOnline,
            createdAt = f.createdAt,
            updateSchedule = f.updateSchedule,
            customText = f.customText,
            isFinished = f.isFinished,
            totalEpisodes = f.totalEpisodes,
            currentEpisodes = f.currentEpisodes,
            posterUrl = f.posterUrl,
            series = f.series?.let { SeriesSnap.of(it) },
        )
    }

    /**
     * Reverses of field for field, so a field added to one mapping must be added to the other to
     * survive a save and load.
     */
    fun toDomain() = FavoriteItem(
        id = id,
        targetId = targetId,
        targetType = targetType,
        videoName = videoName,
        coverUrl = coverUrl,
        watchProgress = watchProgress,
        watchEpisodeNum = watchEpisodeNum,
        watchPlayerCode = watchPlayerCode,
        typeItemName = typeItemName,
        isOnline = isOnline,
        createdAt = createdAt,
        updateSchedule = updateSchedule,
        customText = customText,
        isFinished = isFinished,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        posterUrl = posterUrl,
        series = series?.toDomain(),
    )
}
