package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * [films] as cards, [columns] per row; a short last row is padded with empty cells so its cards
 * keep the full-row width. Each card shows the cover and title, and the episode status when there
 * is one; a tap gives the film to [onItemClick].
 */
@Composable
fun FilmGrid(
    films: List<FilmUiModel>,
    columns: Int,
    modifier: Modifier = Modifier,
    onItemClick: (FilmUiModel) -> Unit = {},
) {
    val chunks = remember(films, columns) { films.chunked(columns.coerceAtLeast(1)) }
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
    ) {
        for (rowFilms in chunks) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            ) {
                for (film in rowFilms) {
                    Column(Modifier.weight(1f)) {
                        FilmItem(
                            Modifier.fillMaxWidth().aspectRatio(0.6f),
                            coverUrl = film.coverUrl,
                            title = film.title,
                            imageTitle = film.title,
                            onClick = { onItemClick(film) },
                        )
                        val status = film.episodeStatusText
                        if (status.isNotBlank()) {
                            EpisodeStatusLine(
                                status,
                                style = MyukoTheme.typography.labelSmall,
                                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                            )
                        }
                    }
                }
                for (filler in 0 until columns - rowFilms.size) {
                    Box(Modifier.weight(1f))
                }
            }
        }
    }
}
