package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.core.ui.foundation.widgets.ImageShimmerPolicy
import com.yy.myuko.core.ui.foundation.widgets.skeletonBlockColor
import com.yy.myuko.shared.domain.search.model.Video
import com.yy.myuko.shared.presentation.widget.SingleText

/** Columns of a film grid for a width in dp: three on a phone (or an unknown width), more on wider screens. */
fun calculateFilmGridColumns(widthDp: Int): Int = if (widthDp < 600) 3 else (widthDp / 150).coerceIn(4, 8)

/** The cells of the film library grid: as many 100 dp columns as fit. */
val FilmGridCells: GridCells = GridCells.Adaptive(100.dp)

/** The first films that fill whole rows of [columns], at most [maxRows] rows; all of them when fewer than one row. */
fun <T> trimToFullRows(items: List<T>, columns: Int, maxRows: Int): List<T> {
    val cols = columns.coerceAtLeast(1)
    if (items.size < cols) return items
    return items.take(minOf(items.size / cols, maxRows) * cols)
}

/** Whether film cards open the episode page with a shared-element move. */
val LocalFilmSharedElementOnDemand = staticCompositionLocalOf { false }

/** A film from search results as a card. */
fun Video.toFilmUiModel(): FilmUiModel = FilmUiModel(
    id = id.toString(),
    title = title,
    subTitle = subTitle.orEmpty(),
    coverUrl = coverUrl.orEmpty(),
    posterUrl = posterUrl.orEmpty(),
    totalEpisodes = totalEpisodes ?: 0,
    currentEpisodes = currentEpisodes ?: 0,
    isFinished = isFinished == 1,
    playCount = playCount?.toInt() ?: 0,
    score = score ?: 0.0,
    tags = tags.orEmpty(),
    updateSchedule = updateSchedule.orEmpty(),
    customText = customText.orEmpty(),
)

@Composable
private fun CornerBadge(text: String, background: Color, modifier: Modifier = Modifier) = SingleText(
    text,
    modifier.background(background, MyukoTheme.shapes.extraSmall).padding(horizontal = 4.dp, vertical = 1.dp),
    color = Color.White,
    style = MyukoTheme.typography.labelSmall,
)

/** The card's corner badge from its [tag] (a member level or a generic label); nothing without one. */
@Composable
fun VideoBadge(tag: FilmBadgeTag?, modifier: Modifier = Modifier) {
    if (tag == null || tag.name.isBlank()) return
    val background = when (tag) {
        is FilmBadgeTag.Member -> Color(0xFFE0A23B)
        is FilmBadgeTag.Generic -> MyukoTheme.colorScheme.brandColor
    }
    CornerBadge(tag.name, background, modifier)
}

/** The badge of a film members can watch. */
@Composable
fun MemberAccessBadge(modifier: Modifier = Modifier) = CornerBadge("VIP", Color(0xFFE0A23B), modifier)

/** The badge of a film offered in 4K. */
@Composable
fun FourKBadge(modifier: Modifier = Modifier) = CornerBadge("4K", Color(0xFF3A3A3A), modifier)

/**
 * The layer over a film cover: badges in the top corners and a row along the bottom. Callers
 * name the top-start slot [topStart]/[vipSlot], the top-end slot [topEnd]/[resolutionBadge]/
 * [badges], the bottom row [bottom]/[bottomRowItems]/[meta] and its arrangement
 * [bottomArrangement]/[alignItems]/[arrangement].
 */
@Composable
fun FilmStack(
    modifier: Modifier = Modifier,
    topStart: (@Composable () -> Unit)? = null,
    vipSlot: (@Composable () -> Unit)? = null,
    topEnd: (@Composable () -> Unit)? = null,
    resolutionBadge: (@Composable () -> Unit)? = null,
    badges: (@Composable () -> Unit)? = null,
    bottom: (@Composable RowScope.() -> Unit)? = null,
    bottomRowItems: (@Composable RowScope.() -> Unit)? = null,
    meta: (@Composable RowScope.() -> Unit)? = null,
    bottomArrangement: Arrangement.Horizontal = Arrangement.Start,
    alignItems: Arrangement.Horizontal = bottomArrangement,
    arrangement: Arrangement.Horizontal = alignItems,
) = Box(modifier.fillMaxSize()) {
    (topStart ?: vipSlot)?.let { Box(Modifier.align(Alignment.TopStart)) { it() } }
    (topEnd ?: resolutionBadge ?: badges)?.let { Box(Modifier.align(Alignment.TopEnd)) { it() } }
    (bottom ?: bottomRowItems ?: meta)?.let {
        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), horizontalArrangement = arrangement, verticalAlignment = Alignment.Bottom, content = it)
    }
}

/**
 * A film card: its cover (from [coverUrl] or [imageUrl]) with an overlay ([middleSlot],
 * [stackCompose] or the trailing [content]), then its [title] and [score] when given.
 */
@Composable
fun FilmItem(
    modifier: Modifier = Modifier,
    coverUrl: String? = null,
    imageUrl: String? = null,
    title: String = "",
    score: String = "",
    imageTitle: String? = null,
    shimmerPolicy: ImageShimmerPolicy = ImageShimmerPolicy.Continuous,
    coverImageSlotKey: Any? = null,
    slotKey: Any? = coverImageSlotKey,
    imageSlotKey: Any? = slotKey,
    shape: Shape = MyukoTheme.shapes.mediumSmall,
    onClick: () -> Unit = {},
    middleSlot: (@Composable BoxScope.() -> Unit)? = null,
    stackCompose: (@Composable BoxScope.() -> Unit)? = null,
    content: (@Composable BoxScope.() -> Unit)? = null,
) = Column(modifier.clickable(onClick = onClick)) {
    Box(
        Modifier.fillMaxWidth().weight(1f, fill = true).clip(shape).background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
    ) {
        CoverAsyncImage(imageUrl = coverUrl ?: imageUrl, contentDescription = imageTitle, modifier = Modifier.fillMaxSize())
        (middleSlot ?: stackCompose ?: content)?.invoke(this)
    }
    if (title.isNotEmpty()) {
        SingleText(title, Modifier.padding(top = 4.dp), color = MyukoTheme.colorScheme.textAndIconColorPrimary, style = MyukoTheme.typography.bodySmall)
    }
    if (score.isNotEmpty()) {
        SingleText(score, color = MyukoTheme.colorScheme.textAndIconColorBrand, style = MyukoTheme.typography.labelSmall)
    }
}

/**
 * A film card while its data or image is still coming: grey blocks in the card's shape, or the
 * card itself once [film] is known and [keepSkeleton] is off.
 */
@Composable
fun FilmItemPlaceholder(
    modifier: Modifier?,
    film: FilmUiModel?,
    showCover: Boolean = true,
    showTitle: Boolean = true,
    showSubtitle: Boolean = true,
    keepSkeleton: Boolean = false,
) {
    val base = modifier ?: Modifier
    if (film != null && !keepSkeleton) {
        FilmItem(base.fillMaxWidth().aspectRatio(0.6f), coverUrl = film.coverUrl, title = if (showTitle) film.title else "", imageTitle = film.title)
        return
    }
    val block = skeletonBlockColor()
    Column(base.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (showCover) Box(Modifier.fillMaxWidth().aspectRatio(0.75f).background(block, MyukoTheme.shapes.mediumSmall))
        if (showTitle) Box(Modifier.fillMaxWidth(0.8f).height(12.dp).background(block, MyukoTheme.shapes.extraSmall))
        if (showSubtitle) Box(Modifier.fillMaxWidth(0.5f).height(10.dp).background(block, MyukoTheme.shapes.extraSmall))
    }
}
