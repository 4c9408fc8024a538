/*
 * Renders a pull-to-refresh, paginated grid of film cards. The grid holds, in order, a full-width
 * header, an optional reloading spinner, an error or empty state, the cards and a footer row.
 * FilmFlow owns one LazyGridState that is shared by the pagination effect, the overflow check,
 * exposure tracking and the footer reveal. The footer state comes from filmFlowFooterState, which
 * combines the load flags with a local retry flag. Each card is a FilmFlowCard that either
 * navigates straight to the episode with a transition token or hands the film to onClickFilm.
 * Exposure tracking finds visible cards through filmFlowCardIds, which depends on the
 * "all_films_card" content type set in the grid.
 */
package com.yy.myuko.shared.presentation.screen.film.component

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.yy.myuko.business.skins.ui.LocalSkinsConfig
import com.yy.myuko.business.skins.ui.SkinsLoadingType
import com.yy.myuko.business.skins.ui.isSkinsApplicable
import com.yy.myuko.core.ui.foundation.animate.LocalSharedTransitionScope
import com.yy.myuko.core.ui.foundation.effect.LazyGridPaginationEffect
import com.yy.myuko.core.ui.foundation.lazy.distinctItems
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.ImageShimmerPolicy
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.core.ui.foundation.widgets.coverImageSlotKey
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.core.ui.navigation.containerTransformTokenAt
import com.yy.myuko.core.ui.navigation.rememberContainerTransformToken
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDebouncedLoadingVisibility
import com.yy.myuko.shared.presentation.screen.main.HomeReturnOptions
import com.yy.myuko.shared.presentation.widget.AppEdgeIndicator
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.ListFooterRow
import com.yy.myuko.shared.presentation.widget.ListFooterState
import com.yy.myuko.shared.presentation.widget.RevealGridFooterEffect
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.UniversalButton
import com.yy.myuko.shared.presentation.widget.film.EpisodeStatusLine
import com.yy.myuko.shared.presentation.widget.film.FilmGridCells
import com.yy.myuko.shared.presentation.widget.film.FilmItem
import com.yy.myuko.shared.presentation.widget.film.FilmStack
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import com.yy.myuko.shared.presentation.widget.film.LocalFilmSharedElementOnDemand
import com.yy.myuko.shared.presentation.widget.film.VideoBadge
import com.yy.myuko.shared.presentation.widget.rememberBigFontMaxLines
import com.yy.myuko.shared.presentation.widget.rememberListOverflowsViewport
import com.yy.myuko.shared.presentation.widget.series.SeriesCornerBadge
import com.yy.myuko.shared.presentation.widget.series.SeriesEntryLauncher
import com.yy.myuko.shared.presentation.widget.series.rememberSeriesEntryLauncher
import com.yy.myuko.shared.presentation.widget.series.updateText

import org.koin.mp.KoinPlatform

/**
 * Size of the spinner shown in the grid row while showReloading is true.
 */
internal val CONTENT_RELOADING_IMAGE_SIZE = 50.dp

/**
 * When items is null, neither the empty state nor any cards are emitted, and the footer is also
 * null. When loadFailed is true, the error state replaces the list even if items is non-null.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun FilmFlow(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    items: List<FilmUiModel>?,
    loadFailed: Boolean = false,
    onRetry: () -> Unit = {},
    isRefreshing: Boolean = false,
    isPageLoading: Boolean = false,
    isReloading: Boolean = false,
    onRefresh: () -> Boolean = { true },
    isLoadingMore: Boolean = false,
    canLoadMore: Boolean = true,
    onLoadMore: () -> Unit,
    paginationFailed: Boolean = false,
    onClickFilm: (FilmUiModel) -> Unit = {},
    onBackToMainTab: () -> Unit = {},
) {
    val gridState = rememberLazyGridState()
    val theme = MyukoTheme
    val gridPadding = theme.paddings.huge
    // The pagination effect is only in composition while more pages exist and the last page did
    // not fail. After a failure nothing loads automatically, and only the footer retry calls
    // onLoadMore again.
    if (canLoadMore && !paginationFailed) {
        LazyGridPaginationEffect(
            gridState = gridState,
            threshold = 6,
            onLoadMore = { onLoadMore() },
        )
    }
    val loadLayoutState = rememberLoadLayoutState()
    val overflows = rememberListOverflowsViewport(gridState)
    // Set by the footer retry so filmFlowFooterState can show Loading during that request. The
    // LaunchedEffect restarts on every change of isLoadingMore and clears the flag once loading
    // stops.
    var retryingPage by remember { mutableStateOf(false) }
    LaunchedEffect(isLoadingMore) {
        if (!isLoadingMore) {
            retryingPage = false
        }
    }
    // Failed loads drop the list so the error state is not shown above stale cards.
    val effectiveItems = items.takeIf { !loadFailed }
    // hasItems is false when loading failed or items is null or empty, so no footer appears over
    // an error, empty or unloaded grid.
    val footer = filmFlowFooterState(
        hasItems = !loadFailed && !items.isNullOrEmpty(),
        paginationFailed = paginationFailed,
        isLoadingMore = isLoadingMore,
        canLoadMore = canLoadMore,
        overflows = overflows,
        retryPending = retryingPage,
    )
    // The spinner row follows this remembered visibility rather than isReloading directly.
    val showReloading = rememberDebouncedLoadingVisibility(isReloading)
    val seriesLauncher = rememberSeriesEntryLauncher()
    val layoutModifier =
        modifier
            .fillMaxSize()
            .let { base ->
                val config = LocalSkinsConfig.current
                // Tints the area revealed by pulling down unless a skin draws its own background.
                if (!isSkinsApplicable(config) && (loadLayoutState.top?.distanceFraction ?: 0f) > 0f) {
                    // Gradient stops are fractions of the layout height, so the tint fades out at
                    // progress × 0.2. For example, progress 0.5 ends the tint at 10% of the
                    // height.
                    base.then(
                        Modifier.background(
                            Brush.verticalGradient(
                                0f to theme.colorScheme.bgColorSecondaryPage,
                                (loadLayoutState.top?.progress ?: 0f) * .2f to Color.Transparent,
                            ),
                        ),
                    )
                } else {
                    base
                }
            }
    VerticalPullTLoadLayout(
        isRefreshing,
        {
            // The refresh callback reports true whatever onRefresh returns.
            onRefresh()
            true
        },
        layoutModifier,
        isPageLoading,
        isLoadingMore,
        {
            // After a failed page the edge load is refused without calling onLoadMore. Otherwise
            // the callback loads and reports whether more pages remain.
            if (paginationFailed) {
                false
            } else {
                onLoadMore()
                canLoadMore
            }
        },
        loadLayoutState = loadLayoutState,
        indicatorBuilder = { edge, displayState, _ ->
            AppEdgeIndicator(
                edge,
                displayState,
                if (isPageLoading) {
                    // The edge indicator uses the Page loading type while isPageLoading is true
                    // and the Refresh type otherwise.
                    SkinsLoadingType.Page
                } else {
                    SkinsLoadingType.Refresh
                },
            )
        },
    ) {
        // getKoinOrNull and getOrNull return null when Koin is not started or no BehaviorTracker
        // is bound. In that case exposure is null, no exposure effect runs and cards skip click
        // tracking.
        val tracker = remember { KoinPlatform.getKoinOrNull()?.getOrNull<BehaviorTracker>() }
        val exposure = remember(tracker) {
            if (tracker != null) {
                // Exposure events carry the same "category_list" source as the card click events.
                FilmFlowExposure({ eventType, videoId, position ->
                    tracker.track(eventType, videoId, position = position, source = "category_list")
                })
            } else {
                null
            }
        }
        if (exposure != null) {
            FilmFlowExposureEffect(state = gridState, exposure = exposure)
        }
        // Inside a shared transition scope the grid is sized from the lookahead pass, so it does
        // not resize during the transition.
        val gridModifier = LocalSharedTransitionScope.current?.run { Modifier.skipToLookaheadSize() } ?: Modifier
        val paddings = MyukoTheme.paddings
        LazyVerticalGrid(
            columns = FilmGridCells,
            modifier = gridModifier,
            state = gridState,
            contentPadding = PaddingValues(gridPadding, paddings.medium, gridPadding, paddings.medium),
            verticalArrangement = Arrangement.spacedBy(paddings.mediumLarge),
            horizontalArrangement = Arrangement.spacedBy(paddings.medium),
        ) {
            // The header is always the first item and spans the whole row. Because it has no key,
            // it is identified by its position.
            item(span = { GridItemSpan(maxCurrentLineSpan) }) {
                FullBleedGridHeader(horizontalContentPadding = gridPadding) {
                    header()
                }
            }
            if (showReloading) {
                item(
                    key = "all_films_reloading",
                    span = { GridItemSpan(maxCurrentLineSpan) },
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(CONTENT_RELOADING_IMAGE_SIZE))
                    }
                }
            }
            if (loadFailed) {
                item(
                    key = "all_films_load_failed",
                    span = { GridItemSpan(maxCurrentLineSpan) },
                ) {
                    AllFilmsLoadFailedState(onRetry = onRetry)
                }
            }
            // A non-null empty list shows the empty state with a way back to the main tab.
            // Otherwise cards are emitted once per id through distinctItems.
            if (effectiveItems != null) {
                if (effectiveItems.isEmpty()) {
                    item(
                        key = "all_films_empty",
                        span = { GridItemSpan(maxCurrentLineSpan) },
                    ) {
                        AllFilmsEmptyState(onBackToMainTab = onBackToMainTab)
                    }
                } else {
                    distinctItems(
                        items = effectiveItems,
                        key = FilmUiModel::id,
                        contentType = { "all_films_card" },
                    ) { item ->
                        FilmFlowCard(
                            film = item,
                            tracker = tracker,
                            seriesLauncher = seriesLauncher,
                            onClickFilm = onClickFilm,
                            exposure = exposure,
                        )
                    }
                }
            }
            if (footer != null) {
                // The footer key and test tag match the key passed to RevealGridFooterEffect
                // below.
                item(
                    key = "all_films_footer",
                    span = { GridItemSpan(maxLineSpan) },
                ) {
                    // retryingPage is set before onLoadMore, so when isLoadingMore turns true the
                    // footer shows Loading instead of disappearing.
                    ListFooterRow(
                        state = footer,
                        modifier = Modifier.testTag("all_films_footer"),
                        onRetry = {
                            retryingPage = true
                            onLoadMore()
                        },
                    )
                }
            }
        }
        // While the footer is Failed, the footer item keyed "all_films_footer" is passed to this
        // effect so the failure row can be revealed.
        RevealGridFooterEffect(gridState, footer == ListFooterState.Failed, "all_films_footer")
    }
}

/**
 * Builds openEpisode in one of two ways, or leaves it null when no navigation is possible, in
 * which case clicks fall back to onClickFilm.
 */
@Composable
internal fun FilmFlowCard(
    film: FilmUiModel,
    tracker: BehaviorTracker?,
    seriesLauncher: SeriesEntryLauncher,
    onClickFilm: (FilmUiModel) -> Unit,
    exposure: FilmFlowExposure? = null,
) {
    // Navigates straight to the episode with a transition token when a shared transition is available.
    val openEpisode: ((String) -> Unit)? = if (LocalFilmSharedElementOnDemand.current) {
        // In on-demand mode a navigator is only used when a shared transition scope exists.
        val navigator = if (LocalSharedTransitionScope.current != null) LocalNavigator.current else null
        if (navigator != null) {
            val compositeKeyHash = currentCompositeKeyHashCode
            // Keyed by film.id, so a recycled card showing another film starts with no armed
            // navigation.
            var pendingNavigation by remember(film.id) { mutableStateOf<FilmFlowPendingNavigation?>(null) }
            pendingNavigation?.let { armed ->
                // Each new arm count relaunches the navigation.
                LaunchedEffect(armed.armCount) {
                    navigator.navigate(
                        EpisodeRouter(
                            videoId = armed.videoId,
                            transitionKey = armed.token,
                            coverUrl = film.coverUrl,
                        ),
                    )
                }
            }
            // Navigation runs in the LaunchedEffect above, not inside the click. The first tap
            // creates a token from the film id and the composite key hash with armCount 1. A later
            // tap reuses that token and raises armCount to 2, which relaunches the effect.
            val armNavigation: (String) -> Unit = { videoId ->
                val pending = pendingNavigation
                val token = pending?.token ?: containerTransformTokenAt(film.id, compositeKeyHash)
                pendingNavigation = FilmFlowPendingNavigation(videoId, token, (pending?.armCount ?: 0) + 1)
            }
            armNavigation
        } else {
            null
        }
    } else {
        // In eager mode the token is remembered at composition. Direct navigation needs both a
        // token and a navigator.
        val transformToken = rememberContainerTransformToken(film.id)
        val navigator = if (transformToken != null) LocalNavigator.current else null
        if (navigator != null && transformToken != null) {
            val navigateToEpisode: (String) -> Unit = { videoId ->
                navigator.navigate(
                    EpisodeRouter(
                        videoId = videoId,
                        transitionKey = transformToken,
                        coverUrl = film.coverUrl,
                    ),
                )
            }
            navigateToEpisode
        } else {
            null
        }
    }
    Box {
        val coverUrl = film.coverUrl
        val coverSlotKey = coverImageSlotKey(film.id)
        val imageTitle = film.title
        // Shimmer is limited when the home return options ask for it, and continuous otherwise.
        val shimmerPolicy = if (HomeReturnOptions.current.libraryShimmerLimited) {
            ImageShimmerPolicy.LimitedThenIntermittent
        } else {
            ImageShimmerPolicy.Continuous
        }
        FilmItem(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f),
            coverUrl = coverUrl,
            imageTitle = imageTitle,
            shimmerPolicy = shimmerPolicy,
            slotKey = coverSlotKey,
            onClick = {
                exposure?.markInteracted(film.id)
                tracker?.track("click", film.id, source = "category_list")
                val openVideo: (String) -> Unit = { videoId ->
                    if (openEpisode != null) {
                        openEpisode(videoId)
                    } else {
                        // When a series season resolves to another video, callers get a copy of
                        // the film carrying that id. Otherwise they get the original film.
                        onClickFilm(if (videoId == film.id) film else film.copy(id = videoId))
                    }
                }
                val series = film.series
                if (series != null) {
                    // The series launcher picks the season and opens it through its callback.
                    // Films without a series open their own id directly.
                    seriesLauncher.launch(series) { season -> openVideo(season.videoId) }
                } else {
                    openVideo(film.id)
                }
            },
            stackCompose = {
                FilmStack(
                    topStart = {
                        film.series?.let { SeriesCornerBadge(it) }
                    },
                    topEnd = {
                        VideoBadge(film.badgeTag)
                    },
                    bottomArrangement = Arrangement.End,
                    bottom = {
                        FilmFlowCardStatus(
                            text = film.series?.updateText ?: film.episodeStatusText,
                            modifier = Modifier.padding(
                                end = MyukoTheme.paddings.medium,
                                bottom = MyukoTheme.paddings.medium,
                            ),
                        )
                    },
                )
            },
        )
    }
}

/**
 * Shows one ellipsized white line when the big-font line limit is 1 or less. Otherwise it shows a
 * right-aligned EpisodeStatusLine inside a Box that carries the modifier.
 */
@Composable
fun FilmFlowCardStatus(
    text: String,
    modifier: Modifier = Modifier,
) {
    val detailStyle = MyukoTheme.typography.labelMedium
    val lineLimit = rememberBigFontMaxLines()
    if (lineLimit <= 1) {
        SingleText(
            text = text,
            modifier = modifier,
            color = Color.White,
            overflow = TextOverflow.Ellipsis,
            style = detailStyle,
        )
    } else {
        Box(modifier = modifier) {
            EpisodeStatusLine(
                text = text,
                style = detailStyle.copy(textAlign = TextAlign.End),
                color = Color.White,
            )
        }
    }
}

/**
 * Shows the empty placeholder above a button that calls onBackToMainTab.
 */
@Composable
private fun AllFilmsEmptyState(
    onBackToMainTab: () -> Unit,
) {
    val theme = MyukoTheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = theme.paddings.massive * 4),
        verticalArrangement = Arrangement.spacedBy(theme.paddings.huge),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyPlaceholder(
            icon = AppIcons.EmptyItem,
            text = "该分类暂时没有内容",
        )
        UniversalButton(
            onClick = onBackToMainTab,
            contentPadding = PaddingValues(theme.paddings.large, theme.paddings.medium),
            shape = theme.shapes.smallMedium,
        ) {
            SingleText(
                text = "去首页",
                color = theme.colorScheme.textAndIconColorAnti,
                style = theme.typography.bodyLarge,
            )
        }
    }
}

@Composable
private fun FilmFlowExposureEffect(
    state: LazyGridState,
    exposure: FilmFlowExposure,
) {
    // snapshotFlow emits only when the list of visible card ids changes. The collection restarts
    // if the grid state or the exposure object changes.
    LaunchedEffect(state, exposure) {
        snapshotFlow { filmFlowCardIds(state.layoutInfo) }
            .collect(exposure::update)
    }
    DisposableEffect(exposure) {
        // flush is called when the effect leaves composition or the exposure object is replaced.
        onDispose { exposure.flush() }
    }
}

// Measures the header wider than the grid so it spans the grid's horizontal content padding.
@Composable
private fun FullBleedGridHeader(
    horizontalContentPadding: Dp,
    content: @Composable () -> Unit,
) {
    // For example, 16dp of padding at density 2 gives extraPx 32. With a maxWidth of 360 the child
    // is measured at 424 and placed at x = -32, covering the padding on both sides while the
    // layout still reports 360.
    val extraPx = with(LocalDensity.current) { horizontalContentPadding.roundToPx() }
    val measurePolicy = remember(extraPx) {
        MeasurePolicy { measurables, constraints ->
            val expandedConstraints = constraints.copy(
                minWidth = constraints.maxWidth + extraPx * 2,
                maxWidth = constraints.maxWidth + extraPx * 2,
            )
            val placeables = measurables.map { measurable ->
                measurable.measure(expandedConstraints)
            }
            // The height of the tallest child, or 0 when the content emits nothing.
            val height = placeables.maxOfOrNull(Placeable::height) ?: 0
            layout(constraints.maxWidth, height) {
                placeables.forEach { placeable ->
                    placeable.placeRelative(-extraPx, 0)
                }
            }
        }
    }
    Layout(
        content = content,
        measurePolicy = measurePolicy,
    )
}

@Composable
private fun AllFilmsLoadFailedState(onRetry: () -> Unit) {
    // Shows an error placeholder whose retry calls onRetry, padded like the empty state.
    StatusPlaceholder(
        state = StatusState.Error(onRetry),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MyukoTheme.paddings.massive * 4),
    )
}

/**
 * Returns the keys of visible card items in layout order. The header, spinner, state rows and
 * footer are excluded by content type, and any non-String key is dropped.
 */
fun filmFlowCardIds(layoutInfo: LazyGridLayoutInfo): List<String> {
    return layoutInfo.visibleItemsInfo.mapNotNull { item ->
        if (item.contentType == "all_films_card") {
            item.key as? String
        } else {
            null
        }
    }
}

/**
 * For example, with items loaded, isLoadingMore true and no retry pending, the result is null and
 * the edge indicator shows progress. With a retry pending, the result is Loading. When idle, a
 * failed page gives Failed, no more pages with content taller than the viewport gives End, and a
 * short finished list gives null.
 */
fun filmFlowFooterState(
    hasItems: Boolean,
    paginationFailed: Boolean,
    isLoadingMore: Boolean,
    canLoadMore: Boolean,
    overflows: Boolean,
    retryPending: Boolean,
): ListFooterState? {
    // No footer over failed, null or empty content, whatever the paging flags are.
    if (!hasItems) return null
    if (isLoadingMore) return if (retryPending) ListFooterState.Loading else null
    return when {
        paginationFailed -> ListFooterState.Failed
        !canLoadMore && overflows -> ListFooterState.End
        else -> null
    }
}
