/*
 * Builds the two-tab body of the portrait episode panel: a label row that switches a remembered
 * tab, and under it either a six-column episode grid or a three-column intro grid. The caller's
 * dragAreaModifier is applied only to the label row, so the grids below keep their own scrolling.
 * Both grids take Modifier.weight(1f), so they get the height the Column has left after the label
 * row. Each grid ends with a full-width spacer of bottomPadding. The private tab composables take
 * only plain values and callbacks, and every click goes back up through onTagClick, onEpisodeClick
 * or onFilmClick.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeTagUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.widget.film.FilmBadgeTag
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/**
 * 竖屏选集面板：顶部为「简介 / 选集」标签（拖动区域），下方为所选标签的内容。
 * 简介页展示封面、评分、元信息、标签、导演演员、简介与推荐；选集页为分集宫格，当前集高亮。
 * [bottomPadding] 为面板停靠高度之下被遮住的部分，内容末尾留出这段空白以便滚到可见处。
 */
@Composable
fun VerticalSelectEpisodePanelContent(
    episodes: List<EpisodeUiItem>,
    currentEpisodeNum: Int,
    title: String,
    coverUrl: String?,
    description: String,
    tags: List<EpisodeTagUiModel>,
    director: String,
    actors: String,
    formattedScore: String,
    scoreValue: Float,
    totalEpisodes: Int,
    metaText: String?,
    metaTextWithoutDuplicatedTags: String?,
    episodeStatusText: String?,
    badgeTag: FilmBadgeTag?,
    recommendations: List<FilmUiModel>,
    onTagClick: (String) -> Unit,
    onEpisodeClick: (EpisodeUiItem) -> Unit,
    onFilmClick: (FilmUiModel) -> Unit,
    modifier: Modifier = Modifier,
    initialTab: VerticalSelectEpisodeTab = VerticalSelectEpisodeTab.Episodes,
    dragAreaModifier: Modifier = Modifier,
    bottomPadding: Dp = 0.dp,
) {
    // The tab the panel was opened on is the first shown; a tap on the other label switches.
    var tab by remember(initialTab) { mutableStateOf(initialTab) }
    val colors = MyukoTheme.colorScheme
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = dragAreaModifier
                .fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping a label only changes the local tab state and no callback reports it, so the
            // parent never learns which tab is showing; the label order follows the enum's entry
            // order.
            VerticalSelectEpisodeTab.entries.forEach { entry ->
                val selected = entry == tab
                Text(
                    text = when (entry) {
                        VerticalSelectEpisodeTab.Intro -> "简介"
                        VerticalSelectEpisodeTab.Episodes -> "选集"
                    },
                    color = if (selected) colors.textAndIconColorPrimary else colors.textAndIconColorAverage,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    style = MyukoTheme.typography.bodyLarge,
                    modifier = Modifier.clickable { tab = entry },
                )
            }
        }
        when (tab) {
            // With non-empty tags and a null metaTextWithoutDuplicatedTags, the full metaText is
            // still shown. With no tags, the deduplicated text is never used.
            VerticalSelectEpisodeTab.Intro -> IntroTabContent(
                title = title,
                coverUrl = coverUrl,
                description = description,
                tags = tags,
                director = director,
                actors = actors,
                formattedScore = formattedScore,
                scoreValue = scoreValue,
                // The meta line without the tags repeated when the tags are listed below it.
                metaText = if (tags.isNotEmpty()) metaTextWithoutDuplicatedTags ?: metaText else metaText,
                episodeStatusText = episodeStatusText,
                badgeText = badgeTag?.name,
                recommendations = recommendations,
                onTagClick = onTagClick,
                onFilmClick = onFilmClick,
                bottomPadding = bottomPadding,
                modifier = Modifier.weight(1f),
            )
            // A null episodeStatusText falls back to a count built from totalEpisodes; for
            // example, 40 gives "全40集".
            VerticalSelectEpisodeTab.Episodes -> EpisodesTabContent(
                episodes = episodes,
                currentEpisodeNum = currentEpisodeNum,
                episodeStatusText = episodeStatusText ?: "全${totalEpisodes}集",
                onEpisodeClick = onEpisodeClick,
                bottomPadding = bottomPadding,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Six fixed columns: a full-width status line, then one square cell per episode, then the bottom
 * spacer. A cell is highlighted when its episodeNum equals currentEpisodeNum, so every episode
 * that shares that number lights up.
 */
@Composable
private fun EpisodesTabContent(
    episodes: List<EpisodeUiItem>,
    currentEpisodeNum: Int,
    episodeStatusText: String,
    onEpisodeClick: (EpisodeUiItem) -> Unit,
    bottomPadding: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    LazyVerticalGrid(
        columns = GridCells.Fixed(6),
        modifier = modifier.padding(horizontal = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = episodeStatusText,
                color = colors.textAndIconColorAverage,
                style = MyukoTheme.typography.bodySmall,
            )
        }
        // Keys join number and name; for example, 3 and "EP3" give "3:EP3". They must be unique
        // across the list, because lazy grids reject duplicate keys.
        items(episodes, key = { "${it.episodeNum}:${it.episodeName}" }) { episode ->
            val selected = episode.episodeNum == currentEpisodeNum
            // aspectRatio(1f) takes the cell width the grid assigns and makes the height equal to
            // it, so every cell is square whatever the screen width.
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) colors.brandColor else colors.bgColorSecondaryContainer)
                    .clickable { onEpisodeClick(episode) },
                contentAlignment = Alignment.Center,
            ) {
                // Only the number is drawn; episodeName serves just the key.
                Text(
                    text = episode.episodeNum.toString(),
                    color = colors.textAndIconColorPrimary,
                    style = MyukoTheme.typography.bodyMedium,
                )
            }
        }
        // Spans a whole line, so the spacer adds its height once instead of once per column. Even
        // at 0.dp it still adds one more spacedBy gap after the last row.
        item(span = { GridItemSpan(maxLineSpan) }) { Box(Modifier.height(bottomPadding)) }
    }
}

/**
 * Three columns, but only the recommendation posters use single cells; every other section is one
 * full-width item, so the tab reads as a vertical list followed by a poster grid. A section with
 * nothing to show is never emitted, so it adds no spacing gap either.
 */
@Composable
private fun IntroTabContent(
    title: String,
    coverUrl: String?,
    description: String,
    tags: List<EpisodeTagUiModel>,
    director: String,
    actors: String,
    formattedScore: String,
    scoreValue: Float,
    metaText: String?,
    episodeStatusText: String?,
    badgeText: String?,
    recommendations: List<FilmUiModel>,
    onTagClick: (String) -> Unit,
    onFilmClick: (FilmUiModel) -> Unit,
    bottomPadding: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier.padding(horizontal = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        // The cover is 96.dp wide at 3:4, so it is 128.dp tall; coverUrl is passed to AsyncImage
        // even when it is null.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)) {
                AsyncImage(
                    url = coverUrl,
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(96.dp)
                        .aspectRatio(3f / 4f)
                        .clip(MyukoTheme.shapes.mediumSmall),
                )
                Column(verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small)) {
                    Text(
                        text = title,
                        color = colors.textAndIconColorPrimary,
                        style = MyukoTheme.typography.titleMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A score of zero means none was given, so it is not shown.
                    if (scoreValue > 0f) {
                        Text(text = formattedScore, color = colors.brandColor, style = MyukoTheme.typography.bodyMedium)
                    }
                    // Lines come in the order badge, status, meta. Nulls and blank strings are
                    // dropped, so a blank badge name adds no line and leaves no gap.
                    listOfNotNull(badgeText, episodeStatusText, metaText).filter { it.isNotBlank() }.forEach { line ->
                        Text(text = line, color = colors.textAndIconColorAverage, style = MyukoTheme.typography.bodySmall)
                    }
                }
            }
        }
        // Tags sit in a plain Row, which neither wraps nor scrolls, so tags beyond the grid width
        // do not move onto a new line.
        if (tags.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)) {
                    tags.forEach { tag ->
                        Text(
                            text = tag.name,
                            color = colors.textAndIconColorAverage,
                            style = MyukoTheme.typography.bodySmall,
                            modifier = Modifier
                                .clip(MyukoTheme.shapes.full)
                                .background(colors.bgColorSecondaryContainer)
                                // Only navigable tags lead anywhere.
                                .clickable(enabled = tag.isNavigable) { onTagClick(tag.name) }
                                .padding(horizontal = MyukoTheme.paddings.medium, vertical = MyukoTheme.paddings.small),
                        )
                    }
                }
            }
        }
        // Each non-blank credit becomes its own full-width line with its label in front. If both
        // credits are blank, no item is emitted.
        listOf("导演：" to director, "演员：" to actors).filter { it.second.isNotBlank() }.forEach { (label, value) ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(text = label + value, color = colors.textAndIconColorAverage, style = MyukoTheme.typography.bodySmall)
            }
        }
        if (description.isNotBlank()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(text = description, color = colors.textAndIconColorPrimary, style = MyukoTheme.typography.bodyMedium)
            }
        }
        // The heading and posters appear together or not at all, depending only on whether the
        // list is empty.
        if (recommendations.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    text = "猜你喜欢",
                    color = colors.textAndIconColorPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MyukoTheme.typography.bodyLarge,
                )
            }
            // Keyed by film id, so ids must be unique within recommendations. Each film takes one
            // of the three cells; the poster width is the cell width and its height follows from
            // 3:4.
            items(recommendations, key = { it.id }) { film ->
                Column(modifier = Modifier.clickable { onFilmClick(film) }) {
                    AsyncImage(
                        url = film.coverUrl,
                        contentDescription = film.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(3f / 4f)
                            .clip(MyukoTheme.shapes.mediumSmall),
                    )
                    Text(
                        text = film.title,
                        color = colors.textAndIconColorPrimary,
                        style = MyukoTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // This trailing spacer is emitted even when every optional section above is skipped.
        item(span = { GridItemSpan(maxLineSpan) }) { Box(Modifier.height(bottomPadding)) }
    }
}
