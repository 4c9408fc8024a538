/*
 * Builds the sections of the video detail page: the title and score row, the intro shown as a
 * bottom sheet or an end-side popup, the row of engagement actions, and the episode section while
 * loading and once loaded. The intro keeps two flags and the anchor top it opened with, and hands
 * them to DescriptionBottomSheetCollector, which receives the anchor top and the sheet's current
 * and target values as they change. Taps on tags, recommendations and the close text all end in
 * the caller's onDismiss, each in its own order. Sizes come from DetailBlockSizes, and colors and
 * spacing come from MyukoTheme.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.res.icon.PlayCollection
import com.yy.myuko.shared.presentation.res.icon.PlayDownload
import com.yy.myuko.shared.presentation.res.icon.PlayFeedback
import com.yy.myuko.shared.presentation.res.icon.PlayLike
import com.yy.myuko.shared.presentation.res.icon.Rating
import com.yy.myuko.shared.presentation.res.icon.PlaySend
import com.yy.myuko.shared.presentation.screen.episode.DetailBlockSizes
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.widget.PageLoadingDrawnSignal
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import com.yy.myuko.shared.presentation.widget.reportPageLoadingDrawn

/** Perf events of one detail page, each logged at most once; flags only go from false to true. */
internal class BodyShownPerfMark {
    var loaderShown: Boolean = false
    var selectorLoaderShown: Boolean = false
    var logged: Boolean = false
    var episodesLogged: Boolean = false
    var previewLogged: Boolean = false
}

/**
 * Title row of the detail page: the title, with an arrow that opens the intro, and the score at
 * the end. A disabled row takes no taps.
 */
@Composable
fun DetailInfoSection(
    title: String,
    score: String,
    modifier: Modifier = Modifier,
    onTitleClick: () -> Unit = {},
    onScoreClick: () -> Unit = {},
    enabled: Boolean = true,
) {
    // One indication read from LocalFocusRingOnlyIndication serves both click targets in this row,
    // and neither passes an interaction source.
    val indication = LocalFocusRingOnlyIndication.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title group takes the spare width, which keeps the score at the end. Inside it the
        // title uses weight with fill = false, so a short title leaves the arrow right after it,
        // while a long one is cut to one line and the arrow stays visible.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(enabled = enabled, interactionSource = null, indication = indication, onClick = onTitleClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f, fill = false),
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                overflow = DetailBlockSizes.titleOverflow,
            )
            // The arrow's '简介' description becomes part of the title's tap target.
            Icon(
                imageVector = AppIcons.ArrowRightSmall,
                contentDescription = "简介",
                modifier = Modifier.size(DetailBlockSizes.arrowIcon),
                tint = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
        }
        // An empty score drops the whole group, icon included, and the title group then has the
        // full width.
        if (score.isNotEmpty()) {
            // The score has its own click target, apart from the title's, and the same enabled
            // flag switches it off.
            Row(
                modifier = Modifier.clickable(enabled = enabled, interactionSource = null, indication = indication, onClick = onScoreClick),
                horizontalArrangement = Arrangement.spacedBy(DetailBlockSizes.scoreIconGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = AppIcons.Rating,
                    contentDescription = null,
                    modifier = Modifier.size(DetailBlockSizes.scoreIcon),
                    tint = MyukoTheme.colorScheme.brandColor,
                )
                Text(
                    text = score,
                    color = MyukoTheme.colorScheme.brandColor,
                    style = MyukoTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

/**
 * The intro of the video: meta line, description, director, actors and tags, with the
 * recommendations below. At the bottom it is a sheet whose top is the content top given by
 * [DescriptionSheetPlacement.Bottom]; in a wide layout it is a side panel at the end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DescriptionSheet(
    visible: Boolean,
    model: VideoDetailUiModel?,
    recommendations: List<FilmUiModel>,
    onRecommendationClick: (FilmUiModel) -> Unit,
    onTagClick: (String) -> Unit,
    placement: DescriptionSheetPlacement,
    onDismiss: () -> Unit,
) {
    // Returning before any remember call means that hiding the intro or losing the model forgets
    // both flags and the saved anchor, so the next opening starts fresh.
    if (!visible || model == null) return
    // Set when the modal sheet itself asks to close, before onDismiss runs; it goes to the
    // collector together with the other flag.
    val dismissRequested = remember { mutableStateOf(false) }
    // Only the bottom placement reads it, through the collector; the end popup never looks at it.
    val tagNavigationInProgress = remember { mutableStateOf(false) }
    // A tag opens its own page: the sheet goes away with it, and keeps its anchor meanwhile.
    val onTag: (String) -> Unit = { tag ->
        tagNavigationInProgress.value = true
        onTagClick(tag)
        onDismiss()
    }
    // A recommendation closes the intro first and then opens the film, the reverse of the tag
    // order, and sets neither flag.
    val onFilm: (FilmUiModel) -> Unit = { film ->
        onDismiss()
        onRecommendationClick(film)
    }
    when (placement) {
        is DescriptionSheetPlacement.Bottom -> {
            // skipPartiallyExpanded makes the sheet open straight to full height, with no
            // half-open stop.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            // Holds the anchor top from the first composition of this branch. The sheet height is
            // read from this copy, not from placement.anchorTop, and here only the collector it is
            // handed to could change it.
            val openAnchorTop = remember { mutableStateOf(placement.anchorTop) }
            // Remembered once, so the effect key stays the same and collection is not restarted on
            // recomposition.
            val collector = remember {
                DescriptionBottomSheetCollector(dismissRequested, tagNavigationInProgress, openAnchorTop)
            }
            // The flow is started once per sheet state and collector. snapshotFlow passes each
            // distinct triple of anchor top, current value and target value to the collector.
            LaunchedEffect(sheetState, collector) {
                snapshotFlow { Triple(placement.anchorTop, sheetState.currentValue, sheetState.targetValue) }
                    .collect(collector)
            }
            // Only a close that comes from the sheet itself marks dismissRequested before telling
            // the caller. The close text and the tag and film callbacks call onDismiss without it.
            ModalBottomSheet(
                onDismissRequest = {
                    dismissRequested.value = true
                    onDismiss()
                },
                sheetState = sheetState,
                containerColor = MyukoTheme.colorScheme.bgColorPage,
                dragHandle = null,
            ) {
                // The fixed height runs from the saved anchor to the viewport bottom. An 800dp
                // viewport with a 200dp anchor gives 600dp. An anchor at 700dp would give 100dp,
                // which is raised to the 200dp floor of a quarter viewport.
                DescriptionSheetContent(
                    model = model,
                    recommendations = recommendations,
                    onRecommendationClick = onFilm,
                    onTagClick = onTag,
                    onClose = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sheetHeight(placement.viewportHeight, openAnchorTop.value)),
                )
            }
        }

        is DescriptionSheetPlacement.End -> {
            // The end placement is a focusable popup pinned to the top end. Outside taps and back
            // go straight to onDismiss, and dismissRequested is not set.
            Popup(
                alignment = Alignment.TopEnd,
                onDismissRequest = onDismiss,
                properties = PopupProperties(focusable = true),
            ) {
                DescriptionSheetContent(
                    model = model,
                    recommendations = recommendations,
                    onRecommendationClick = onFilm,
                    onTagClick = onTag,
                    onClose = onDismiss,
                    modifier = Modifier
                        .width(placement.width)
                        .fillMaxHeight()
                        .background(MyukoTheme.colorScheme.bgColorPage),
                )
            }
        }
    }
}

/** The sheet reaches from the content top to the bottom of the viewport, at least a quarter of it. */
private fun sheetHeight(viewportHeight: Dp, anchorTop: Dp): Dp =
    (viewportHeight - anchorTop).coerceAtLeast(viewportHeight / 4)

/**
 * Shared body of both placements. The caller's modifier fixes the size before the scroll, so the
 * content scrolls inside that height instead of growing it.
 */
@Composable
private fun DescriptionSheetContent(
    model: VideoDetailUiModel,
    recommendations: List<FilmUiModel>,
    onRecommendationClick: (FilmUiModel) -> Unit,
    onTagClick: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so it belongs to the scrolled content and moves with it.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large)
            .testTag("detail_description_sheet"),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = model.title,
                modifier = Modifier.weight(1f),
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            )
            Text(
                text = "关闭",
                modifier = Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onClose,
                ),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelLarge,
            )
        }
        // Blank lines are left out so that spacedBy puts no gap around an empty Text; the same
        // holds for director, actors and description below.
        val meta = model.metaTextWithoutDuplicatedTags
        if (meta.isNotBlank()) {
            DescriptionText(meta)
        }
        // The tag row is always added and shown expanded; what an empty tag list draws is up to
        // EpisodeTagRow.
        EpisodeTagRow(tags = model.tags, onTagClick = onTagClick, expanded = true)
        if (model.director.isNotBlank()) DescriptionText("导演：${model.director}")
        if (model.actors.isNotBlank()) DescriptionText("主演：${model.actors}")
        if (model.description.isNotBlank()) {
            Text(
                text = model.description,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium,
            )
        }
        // Recommendations come last, inside the same scroll as the text.
        RecommendationsSection(
            recommendations = recommendations,
            onRecommendItemClick = onRecommendationClick,
        )
    }
}

/**
 * Small text in the average tone, used for the meta, director and actor lines.
 */
@Composable
private fun DescriptionText(text: String) {
    Text(
        text = text,
        color = MyukoTheme.colorScheme.textAndIconColorAverage,
        style = MyukoTheme.typography.bodySmall,
    )
}

/**
 * Like, feedback, favorite, download and share under the title. A count of 0 shows the action's
 * name instead of a number.
 */
@Composable
fun ActionButtonsRow(
    onLikeClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onShareClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLiked: Boolean = false,
    isFavorited: Boolean = false,
    likeCount: Int = 0,
    favoriteCount: Int = 0,
    shareCount: Int = 0,
    downloadEnabled: Boolean = true,
) {
    // SpaceBetween spreads the five buttons across the padded width, with the first and last
    // against the padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only like and favorite can take the active brand color. Feedback and download pass an
        // empty count, so they always show their labels.
        ActionButton(AppIcons.PlayLike, "点赞", isLiked, formatActionCount(likeCount), onLikeClick)
        ActionButton(AppIcons.PlayFeedback, "反馈", false, "", onFeedbackClick)
        ActionButton(AppIcons.PlayCollection, "收藏", isFavorited, formatActionCount(favoriteCount), onFavoriteClick)
        // Download is the only button that can be disabled; it then greys out and ignores taps.
        ActionButton(AppIcons.PlayDownload, "缓存", false, "", onDownloadClick, enabled = downloadEnabled)
        ActionButton(AppIcons.PlaySend, "分享", false, formatActionCount(shareCount), onShareClick)
    }
}

@Composable
private fun ActionButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    countText: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Disabled is checked first, so a disabled button is grey even when active is true.
    val color = when {
        !enabled -> MyukoTheme.colorScheme.textAndIconColorDisabled
        active -> MyukoTheme.colorScheme.brandColor
        else -> MyukoTheme.colorScheme.textAndIconColorPrimary
    }
    // Each button is at least the episode chip's minimum width, and the column's semantics give
    // screen readers a description built from label, state and count.
    Column(
        modifier = Modifier
            .widthIn(min = DetailBlockSizes.episodeChipMin)
            .clickable(
                enabled = enabled,
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            )
            .semantics { contentDescription = engagementActionDescription(label, active, countText) },
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No description here; the column's semantics speak for the whole button.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(DetailBlockSizes.actionIconSize(1f)),
            tint = color,
        )
        // An empty count falls back to the label, as it does for feedback and download.
        Text(
            text = countText.ifEmpty { label },
            color = color,
            style = MyukoTheme.typography.labelMedium,
        )
    }
}

/** Head of the episode section: "选集", the status text and the way into the full list. */
@Composable
private fun EpisodeSectionHeader(
    episodeStatusText: String?,
    onClick: (() -> Unit)?,
) {
    // The row is clickable only when onClick is given. The placeholder passes null, so its head
    // takes no taps and shows no arrow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier.clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            ),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "选集",
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            style = MyukoTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
        )
        // The spacer pushes the status text and arrow to the end.
        Spacer(Modifier.weight(1f))
        // Null or empty status text is dropped rather than drawn as an empty Text.
        if (!episodeStatusText.isNullOrEmpty()) {
            Text(
                text = episodeStatusText,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelLarge,
            )
        }
        if (onClick != null) {
            Icon(
                imageVector = AppIcons.ArrowRightSmall,
                contentDescription = "全部选集",
                modifier = Modifier.size(DetailBlockSizes.arrowIcon),
                tint = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
        }
    }
}

/**
 * The episode section while its episodes load: the head, the play sources already known, and a
 * loading indicator that appears once [supportShown] and reports when it is drawn.
 */
@Composable
fun EpisodeSectionPlaceholder(
    episodeStatusText: String?,
    playSourceItems: List<VerticalPlaySourcePanelItem>,
    modifier: Modifier = Modifier,
    supportShown: Boolean,
    drawnSignal: PageLoadingDrawnSignal,
    expectedPlayerCount: Int = 0,
    indicatorTestTag: String = "episode_section_loader",
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge),
    ) {
        EpisodeSectionHeader(episodeStatusText = episodeStatusText, onClick = null)
        // The source row keeps its place while the sources are still expected.
        if (playSourceItems.isNotEmpty()) {
            // Known sources show with no selection and a no-op callback, so they cannot be picked
            // while loading. Unlike in EpisodeSelector, a single source shows here too.
            PlaySourceSelector(items = playSourceItems, selectedCode = null, onSelectPlayer = {})
        } else if (expectedPlayerCount > 1) {
            // With no sources yet but more than one player expected, half a chip height is held;
            // if episodeChipMin were 40dp, that would be 20dp.
            Spacer(Modifier.height(DetailBlockSizes.episodeChipMin / 2))
        }
        // The box is one chip height whether or not the indicator shows, the same as the chip row,
        // so the section height does not jump when the episodes arrive.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(DetailBlockSizes.episodeChipMin),
            contentAlignment = Alignment.Center,
        ) {
            // Until supportShown the box stays empty, so the drawn report through
            // reportPageLoadingDrawn can only come after the indicator is composed.
            if (supportShown) {
                PageLoadingIndicator(
                    modifier = Modifier
                        .reportPageLoadingDrawn(drawnSignal)
                        .testTag(indicatorTestTag),
                )
            }
        }
    }
}

/**
 * The episode section: head (opening the full list), play sources when there are several, and
 * a row of episode chips scrolled to the selected one.
 */
@Composable
fun EpisodeSelector(
    episodes: List<EpisodeUiItem>,
    selectedIndex: Int,
    episodeStatusText: String?,
    latestEpisodeNum: Int,
    onEpisodeClick: () -> Unit,
    onEpisodeItemClick: (EpisodeUiItem) -> Unit,
    modifier: Modifier = Modifier,
    playSourceItems: List<VerticalPlaySourcePanelItem> = emptyList(),
    selectedPlayerCode: String? = null,
    onSelectPlayer: (String) -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge),
    ) {
        // episodeSelectorActionText builds the head text from the status, with null turned into
        // empty, and the latest episode number.
        EpisodeSectionHeader(
            episodeStatusText = episodeSelectorActionText(episodeStatusText.orEmpty(), latestEpisodeNum),
            onClick = onEpisodeClick,
        )
        // Sources show only when there are at least two.
        if (playSourceItems.size > 1) {
            PlaySourceSelector(items = playSourceItems, selectedCode = selectedPlayerCode, onSelectPlayer = onSelectPlayer)
        }
        // selectedIndex is the episode number of the playing episode.
        val selectedPosition = episodes.indexOfFirst { it.episodeNum == selectedIndex }
        val listState = rememberLazyListState()
        // Keyed on the position, so the row animates to the chip on first show and again whenever
        // the selected position changes.
        LaunchedEffect(selectedPosition) {
            if (selectedPosition >= 0) listState.animateScrollToItem(selectedPosition)
        }
        LazyRow(
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        ) {
            // Episode numbers are the keys, so they must be unique in the list, because LazyRow
            // rejects duplicate keys.
            itemsIndexed(episodes, key = { _, episode -> episode.episodeNum }) { index, episode ->
                val selected = index == selectedPosition
                // The selected chip gets a 10% brand tint behind brand-colored text; other chips
                // use the secondary container color.
                Box(
                    modifier = Modifier
                        .widthIn(min = DetailBlockSizes.episodeChipMin)
                        .height(DetailBlockSizes.episodeChipMin)
                        .clip(MyukoTheme.shapes.smallMedium)
                        .background(
                            if (selected) {
                                MyukoTheme.colorScheme.brandColor.copy(alpha = 0.1f)
                            } else {
                                MyukoTheme.colorScheme.bgColorSecondaryContainer
                            },
                        )
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            onClick = { onEpisodeItemClick(episode) },
                        )
                        .padding(horizontal = MyukoTheme.paddings.large),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = episode.displayName,
                        color = if (selected) {
                            MyukoTheme.colorScheme.brandColor
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorPrimary
                        },
                        style = MyukoTheme.typography.labelLarge,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
