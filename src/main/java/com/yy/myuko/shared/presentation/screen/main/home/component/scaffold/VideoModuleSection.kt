package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.DpSize

import com.yy.myuko.shared.presentation.screen.main.home.model.VideoModuleUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/**
 * Render data for a video module's cards: a grid of rows, a horizontal strip, a multi-column
 * waterfall, or an empty section.
 */
@Immutable
internal sealed interface VideoModuleSection {
    val module: VideoModuleUiModel

    // Cards laid out as rows under a column count; [isGuess] flags the rows as a guess.
    data class Grid(
        override val module: VideoModuleUiModel,
        val columns: Int,
        val rows: List<List<FilmUiModel?>>,
        val itemSize: DpSize,
        val isGuess: Boolean,
    ) : VideoModuleSection

    // Uniform slots side by side.
    data class Strip(
        override val module: VideoModuleUiModel,
        val films: List<FilmUiModel>,
        val itemSize: DpSize,
    ) : VideoModuleSection

    // Cards spread over [columns] staggered columns.
    data class Waterfall(
        override val module: VideoModuleUiModel,
        val columns: Int,
        val films: List<FilmUiModel>,
        val itemSize: DpSize,
    ) : VideoModuleSection

    // A module with no cards to show.
    data class Empty(
        override val module: VideoModuleUiModel,
    ) : VideoModuleSection
}
