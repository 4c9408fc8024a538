/*
 * A serializable copy of a similar-anime card for the detail snapshot. of copies a FilmUiModel's
 * plain fields in, and toFilm builds a FilmUiModel back from them, leaving every other film field
 * at its constructor default.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import kotlinx.serialization.Serializable

/**
 * One similar-anime card as a detail snapshot keeps it: the film's plain fields (its badge and
 * series are not kept, so a card read back has none).
 */
@Serializable
data class DetailRecsCard(
    val id: String,
    val title: String,
    val subTitle: String = "",
    val coverUrl: String = "",
    val posterUrl: String = "",
    val totalEpisodes: Int = 0,
    val currentEpisodes: Int = 0,
    val isFinished: Boolean = false,
    val playCount: Int = 0,
    val score: Double = 0.0,
    val tags: String = "",
    val updateSchedule: String = "",
    val customText: String = "",
) {
    /**
     * In a round trip, toFilm(of(film)) keeps exactly these thirteen fields of the original film.
     */
    fun toFilm(): FilmUiModel = FilmUiModel(
        id = id,
        title = title,
        subTitle = subTitle,
        coverUrl = coverUrl,
        posterUrl = posterUrl,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        isFinished = isFinished,
        playCount = playCount,
        score = score,
        tags = tags,
        updateSchedule = updateSchedule,
        customText = customText,
    )

    companion object {
        // The constructor defaults above let JSON that lacks those keys still decode, while of
        // always fills every field from the film.
        fun of(film: FilmUiModel): DetailRecsCard = DetailRecsCard(
            id = film.id,
            title = film.title,
            subTitle = film.subTitle,
            coverUrl = film.coverUrl,
            posterUrl = film.posterUrl,
            totalEpisodes = film.totalEpisodes,
            currentEpisodes = film.currentEpisodes,
            isFinished = film.isFinished,
            playCount = film.playCount,
            score = film.score,
            tags = film.tags,
            updateSchedule = film.updateSchedule,
            customText = film.customText,
        )
    }
}
