/*
 * Lays out one film card as a column as wide as the cover. A clipped cover box stacks the image,
 * the film's top-end badge, an optional top-start badge and an optional full-size bottom overlay.
 * The title and the episode-status line follow below it. A tap anywhere on the column passes
 * film.id to onClick.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * A film card of a fixed cover [size]: the cover with the film's corner badge ([showBadge]), a
 * [startBadge] in the top-start corner and a [bottom] overlay, then the title ([showTitle]) and
 * the episode status ([showEpisodes]). A tap gives the film's id to [onClick].
 */
@Composable
fun FilmItem(
    size: DpSize,
    film: FilmUiModel,
    showTitle: Boolean = true,
    showEpisodes: Boolean = true,
    showBadge: Boolean = true,
    startBadge: (@Composable () -> Unit)? = null,
    bottom: (@Composable () -> Unit)? = null,
    onClick: (filmId: String) -> Unit = {},
) = Column(Modifier.width(size.width).clickable { onClick(film.id) }) {
    // Clipping the box cuts the image and every overlay to the rounded mediumSmall shape; the
    // background colour fills any area the image does not cover.
    Box(
        Modifier.size(size).clip(MyukoTheme.shapes.mediumSmall).background(MyukoTheme.colorScheme.bgColorSecondaryContainer),
    ) {
        CoverAsyncImage(imageUrl = film.coverUrl, contentDescription = film.title, modifier = Modifier.fillMaxSize())
        if (showBadge) VideoBadge(film.badgeTag, Modifier.align(Alignment.TopEnd))
        startBadge?.let { Box(Modifier.align(Alignment.TopStart)) { it() } }
        // Drawn last, so it sits above the cover and both badges, and it fills the whole cover;
        // its own content decides where it places itself.
        bottom?.let { Box(Modifier.fillMaxSize()) { it() } }
    }
    // An empty title is skipped even when showTitle is true, so no blank line is left under the
    // cover.
    if (showTitle && film.title.isNotEmpty()) {
        SingleText(film.title, Modifier.padding(top = 4.dp), color = MyukoTheme.colorScheme.textAndIconColorPrimary, style = MyukoTheme.typography.bodySmall)
    }
    val status = film.episodeStatusText
    // isNotBlank also drops a status made only of spaces, a stricter test than the isNotEmpty used
    // for the title.
    if (showEpisodes && status.isNotBlank()) {
        EpisodeStatusLine(status, style = MyukoTheme.typography.labelSmall, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
    }
}
