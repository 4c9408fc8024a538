/*
 * Renders the scrollable video detail body and, on each composition, picks one of three views: the
 * real content, a header built from the route preview, or a skeleton. Two loading phases from
 * rememberPageLoadingPhase share one relay. The body phase decides whether the content branch is
 * used at all, and the full-body phase drives the episode section placeholder. One remembered
 * BodyShownPerfMark and several SideEffect blocks emit performance log lines, with timings taken
 * from the latest EpisodeRouter navigation mark; each flag-guarded event is logged at most once. A
 * title tap that comes before the intro is ready sets awaitingIntroOpen, which a LaunchedEffect
 * later turns into opening the description sheet, while the stale bar is stacked over the scroll
 * column.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import kotlin.time.TimeSource
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.SkeletonColors
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.navigation.NavigationStartMarks
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyVideoHolder
import com.yy.myuko.shared.presentation.screen.episode.FavoriteUiState
import com.yy.myuko.shared.presentation.screen.episode.LikeUiState
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.latestEpisodeNum
import com.yy.myuko.shared.presentation.screen.episode.perfSinceMs
import com.yy.myuko.shared.presentation.screen.episode.episodeTraceInstant
import com.yy.myuko.shared.presentation.screen.episode.episodeTraceMeasure
import com.yy.myuko.shared.presentation.screen.episode.rememberEpisodePerfNavStart
import com.yy.myuko.shared.presentation.widget.PageLoadingPhase
import com.yy.myuko.shared.presentation.widget.PageLoadingSegment
import com.yy.myuko.shared.presentation.widget.SlowLoadingTip
import com.yy.myuko.shared.presentation.widget.StaleContentBar
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import com.yy.myuko.shared.presentation.widget.rememberNavStartAppearDelayMs
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingDrawnSignal
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingPhase
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingRelay

private fun getHasIntroBody(model: VideoDetailUiModel): Boolean =
    model.description.isNotBlank() || model.tags.isNotEmpty() || model.director.isNotBlank() || model.actors.isNotBlank()

/**
 * Video detail page body: title/score row, action buttons, episode section and recommendations.
 * While detail is loading it shows a skeleton, or the route preview when one is available.
 */
@Composable
fun VideoDetailPage(
    model: VideoDetailUiModel?,
    videoId: String?,
    episodes: List<EpisodeUiItem>,
    selectedIndex: Int,
    likeState: LikeUiState,
    favoriteState: FavoriteUiState,
    isShareDisabled: Boolean,
    recommendations: List<FilmUiModel>,
    playSourceItems: List<VerticalPlaySourcePanelItem>,
    playerCode: String?,
    onSelectPlayer: (String) -> Unit,
    onTagsItemClick: (String) -> Unit,
    onLikeClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onShareClick: () -> Unit,
    onEpisodeClick: () -> Unit,
    onEpisodeItemClick: (EpisodeUiItem) -> Unit,
    onRecommendItemClick: (FilmUiModel) -> Unit,
    onHeaderClick: () -> Unit = {},
    onModalVisibilityChange: (Boolean) -> Unit = {},
    descriptionSheetPlacement: DescriptionSheetPlacement,
    scrollState: ScrollState? = null,
    error: String? = null,
    isContentPreparing: Boolean = false,
    isTakenDown: Boolean = false,
    onRetry: () -> Unit = {},
    // Action of the stale bar; defaults to [onRetry].
    onStaleDismiss: () -> Unit = onRetry,
    showStaleBar: Boolean = false,
    staleDismissible: Boolean = false,
    detailLoading: Boolean = false,
    bodyLoading: Boolean = false,
    hideIntro: Boolean = false,
    isIntroEnabled: Boolean = false,
    onRecommendScroll: (Int) -> Unit = {},
) {
    // The outer Box exists so that StaleContentBar can be aligned at TopCenter on top of the
    // scrolling Column, rather than being laid out as one of its rows.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .episodeTraceMeasure("R39:DetailPage.measure"),
        contentAlignment = Alignment.TopStart,
    ) {
        // remember has no keys here, so the trace instant fires on the first composition only.
        // Recompositions do not fire it again.
        remember { episodeTraceInstant("R39:DetailPage.firstCompose") }
        // If the caller passes no scroll state, a local one is remembered. A caller-supplied state
        // lets the parent observe or drive the scroll position.
        val resolvedScrollState = scrollState ?: rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(resolvedScrollState)
                .padding(top = MyukoTheme.paddings.large, bottom = MyukoTheme.paddings.extraSmall),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.massive),
            horizontalAlignment = Alignment.Start,
        ) {
            SlowLoadingTip(detailLoading = detailLoading)

            // A single relay object is passed to both bodyPhase and fullBodyPhase. The relayed
            // flag written by selectorLoaderLogLine reports its effect on each segment.
            val bodyDelayRelay = rememberPageLoadingRelay()
            // Anchor on the most recent EpisodeRouter navigation mark.
            val navStartMarkInstant = remember {
                // The mark is captured once, because remember has no keys. A later navigation does
                // not move it while this composable stays composed. The value is null when no mark
                // exists.
                NavigationStartMarks.recentMark(EpisodeRouter::class)
            }
            // navStartMarkMs is the base for every sinceNavMs value logged below.
            val navStartMarkMs = rememberEpisodePerfNavStart(navStartMarkInstant)
            // The preview is used only while model is null. Once detail arrives, the preview is
            // ignored even if one is still provided.
            val routePreview = LocalEpisodeRoutePreview.current?.takeIf { model == null }
            // True only when some loading flag is set and a preview exists. This flag sends
            // composition to the else branch with a real header instead of a skeleton.
            val routePreviewBodyShown = (detailLoading || bodyLoading) && routePreview != null
            // The body skeleton applies only when there is nothing at all to show. Example:
            // detailLoading true, model null, preview present gives false, so the preview header
            // is used instead of the skeleton.
            val bodyLoadingApplies = detailLoading && model == null && routePreview == null
            // When there is no navigation mark, the current time becomes the anchor for the appear
            // delay.
            val bodyDelayMs = rememberNavStartAppearDelayMs(bodyLoadingApplies, navStartMarkInstant ?: TimeSource.Monotonic.markNow())
            val bodyIndicatorDrawn = rememberPageLoadingDrawnSignal()
            val bodyPhase = rememberPageLoadingPhase(
                loading = bodyLoadingApplies,
                relay = bodyDelayRelay,
                appearDelayMs = bodyDelayMs,
                navStartMark = navStartMarkInstant,
                drawnSignal = bodyIndicatorDrawn,
            )
            // Example: isIntroEnabled true, bodyPhase Hidden, not taken down and error null gives
            // true. The full-body phase is then loading, so the when at 293 shows the placeholder
            // instead of EpisodeSelector.
            val fullBodySkeletonRequired = routePreviewBodyShown ||
                (isIntroEnabled && bodyPhase == PageLoadingPhase.Hidden && !isTakenDown && error == null)
            val fullBodyLoaderDrawn = rememberPageLoadingDrawnSignal()
            // Unlike bodyPhase, this phase gets no appearDelayMs or navStartMark. Every finished
            // segment is logged through selectorLoaderLogLine.
            val fullBodyPhase = rememberPageLoadingPhase(
                loading = fullBodySkeletonRequired,
                relay = bodyDelayRelay,
                drawnSignal = fullBodyLoaderDrawn,
                onSegmentEnd = { segment ->
                    episodePerfLogger.i { selectorLoaderLogLine(segment) }
                },
            )

            // Holds the once-only flags for the perf events below. Being remembered, it keeps them
            // across recompositions for as long as this composable stays composed.
            val bodyShownMark = remember { BodyShownPerfMark() }
            // This is computed once, at first composition. The log at 167 reports it next to a
            // second elapsed value taken after the first frame.
            val firstFrameElapsedMs = remember { perfSinceMs(navStartMarkMs) }
            // The Unit key means this runs once per entry into composition, not on each
            // recomposition.
            LaunchedEffect(Unit) {
                // Log once the first frame after composition has been produced.
                withFrameNanos { }
                episodePerfLogger.i {
                    "event=detail_first_frame composedSinceNavMs=$firstFrameElapsedMs" +
                        " sinceNavMs=${perfSinceMs(navStartMarkMs)} detailReady=${model != null}"
                }
            }
            // Content counts as shown only when the body loader is hidden and the detail model
            // exists.
            val transitionedToBody = bodyPhase == PageLoadingPhase.Hidden && model != null
            // SideEffect runs after every successful composition. As a result, loaderShown and
            // selectorLoaderShown stay true once either phase has been Shown in any earlier frame.
            SideEffect {
                if (bodyPhase == PageLoadingPhase.Shown) bodyShownMark.loaderShown = true
                if (fullBodyPhase == PageLoadingPhase.Shown) bodyShownMark.selectorLoaderShown = true
                // The logged flag limits body_shown to one line, even though transitionedToBody
                // stays true on every later composition.
                if (transitionedToBody && !bodyShownMark.logged) {
                    bodyShownMark.logged = true
                    episodePerfLogger.i {
                        "event=body_shown videoId=${model?.id} sinceNavMs=${perfSinceMs(navStartMarkMs)}" +
                            " loaderShown=${bodyShownMark.loaderShown}"
                    }
                }
            }
            // Set when the title is tapped before the intro is available; the description opens once it is.
            var awaitingIntroOpen by remember { mutableStateOf(false) }
            val toaster = LocalToaster.current

            // The content branch is used only when neither the preview header nor the body loader
            // is active. Any other combination falls through to the loading layout in the else
            // branch.
            if (!routePreviewBodyShown && bodyPhase == PageLoadingPhase.Hidden) {
                // Because this state is remembered inside the branch, it is dropped whenever the
                // branch leaves composition. The sheet is therefore closed again after a return to
                // the loading layout.
                var showDescription by remember { mutableStateOf(false) }
                // The modal is reported visible only when the sheet flag is set and a model
                // exists.
                ReportEpisodeModalLayerVisibility(
                    visible = showDescription && model != null,
                    onVisibleChange = onModalVisibilityChange,
                )

                // Example: a model with blank description, no tags, and blank director and actors
                // gives false when hideIntro is true. With hideIntro false it gives true, whatever
                // the fields hold.
                val hasIntroBody = model != null && (getHasIntroBody(model) || !hideIntro)
                // Keyed on both values, so the effect restarts when a tap sets the flag or when
                // intro data becomes available.
                LaunchedEffect(awaitingIntroOpen, hasIntroBody) {
                    if (!awaitingIntroOpen) return@LaunchedEffect
                    // With a model present but no intro body, the flag stays set and the effect
                    // waits for a later key change. With no model, the pending request is dropped.
                    if (!hasIntroBody) {
                        if (model != null) return@LaunchedEffect
                        awaitingIntroOpen = false
                        return@LaunchedEffect
                    }
                    // Let two frames pass before opening the description sheet.
                    withFrameNanos { }
                    withFrameNanos { }
                    showDescription = true
                    awaitingIntroOpen = false
                }

                Column(
                    modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Title and score fall back to the route preview, and then to empty strings.
                    // In this branch the preview is only non-null if model is null.
                    val title = model?.title ?: routePreview?.title.orEmpty()
                    val score = model?.formattedScore ?: routePreview?.score.orEmpty()
                    DetailInfoSection(
                        score = score,
                        title = title,
                        onTitleClick = {
                            when {
                                // The order matters. An available intro opens at once, a loaded
                                // model without an intro defers through awaitingIntroOpen, and
                                // with no model a toast is shown and a retry may start.
                                hasIntroBody -> showDescription = true
                                // Detail is loaded but the intro isn't ready yet: open it once it is.
                                model != null -> {
                                    toaster.show("简介加载中")
                                    awaitingIntroOpen = true
                                }
                                else -> {
                                    toaster.show("简介加载中")
                                    // A retry starts only when detail is not already loading, so a
                                    // tap during an in-flight load does not start another one.
                                    if (!detailLoading) onRetry()
                                }
                            }
                        },
                        modifier = Modifier.testTag("detail_title_row"),
                    )
                }

                // The sheet is always composed, and its visible flag toggles it. Dismissing only
                // clears showDescription.
                DescriptionSheet(
                    visible = showDescription,
                    model = model,
                    recommendations = recommendations,
                    onRecommendationClick = onRecommendItemClick,
                    onTagClick = onTagsItemClick,
                    placement = descriptionSheetPlacement,
                    onDismiss = { showDescription = false },
                )

                // shareCount falls back to 0 until the model is loaded. Download is enabled from
                // the share flag.
                ActionButtonsRow(
                    onLikeClick = onLikeClick,
                    onFeedbackClick = onFeedbackClick,
                    onFavoriteClick = onFavoriteClick,
                    onDownloadClick = onDownloadClick,
                    onShareClick = onShareClick,
                    modifier = Modifier.testTag("detail_action_row"),
                    isLiked = likeState.isLiked,
                    isFavorited = favoriteState.isFavorited,
                    likeCount = likeState.likeCount,
                    favoriteCount = favoriteState.favoriteCount,
                    shareCount = model?.shareCount ?: 0,
                    downloadEnabled = !isShareDisabled,
                )

                // Branches are checked in order. Example: isTakenDown and error both set shows the
                // taken-down placeholder, and an error outranks both the loader and
                // isContentPreparing.
                when {
                    isTakenDown -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = MyukoTheme.paddings.massive),
                            contentAlignment = Alignment.Center,
                        ) {
                            StatusPlaceholder(
                                StatusState.Empty(
                                    icon = AppIcons.EmptyVideoHolder,
                                    title = "资源已下架",
                                ),
                            )
                        }
                    }

                    // Unlike the other branches, this one returns from the outer Column content,
                    // so RecommendationsSection below is never composed.
                    error != null -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = MyukoTheme.paddings.massive),
                            contentAlignment = Alignment.Center,
                        ) {
                            StatusPlaceholder(StatusState.Error(onRetry = onRetry, message = error))
                        }
                        // No recommendations below an error.
                        return@Column
                    }

                    // While the full-body loader is anywhere but Hidden, the placeholder is shown
                    // instead of the selector. Its status text comes from the model when that text
                    // is non-empty, and from the preview otherwise.
                    fullBodyPhase != PageLoadingPhase.Hidden -> {
                        // Episode section placeholder while the episode loader is active.
                        EpisodeSectionPlaceholder(
                            episodeStatusText = model?.episodeStatusText()?.takeIf { headline ->
                                headline.isNotEmpty()
                            } ?: routePreview?.episodesText,
                            playSourceItems = playSourceItems,
                            modifier = Modifier
                                .padding(horizontal = MyukoTheme.paddings.huge)
                                .testTag("detail_lower_half_loading"),
                            supportShown = fullBodyPhase == PageLoadingPhase.Shown,
                            drawnSignal = fullBodyLoaderDrawn,
                            expectedPlayerCount = model?.playerCodeToName?.size ?: 0,
                        )
                    }

                    // Content preparing is checked only after taken-down, error and loader states.
                    isContentPreparing -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = MyukoTheme.paddings.massive),
                            contentAlignment = Alignment.Center,
                        ) {
                            StatusPlaceholder(
                                StatusState.Empty(
                                    icon = AppIcons.EmptyVideoHolder,
                                    title = "内容准备中",
                                ),
                            )
                        }
                    }

                    else -> {
                        // The computed latest episode number feeds both the status text and the
                        // selector, so the two stay consistent.
                        val trimmedTail = episodes.latestEpisodeNum()
                        if (episodes.isNotEmpty()) {
                            // Logs episodes_shown once, the first time a non-empty list reaches
                            // this branch. It also records whether the selector loader had ever
                            // appeared.
                            SideEffect {
                                if (!bodyShownMark.episodesLogged) {
                                    bodyShownMark.episodesLogged = true
                                    episodePerfLogger.i {
                                        episodesShownLogLine(
                                            videoId = model?.id,
                                            sinceNavMs = perfSinceMs(navStartMarkMs),
                                            count = episodes.size,
                                            loader = bodyShownMark.selectorLoaderShown,
                                        )
                                    }
                                }
                            }
                        }
                        // Selection, episode taps and play source choice all go back to the caller
                        // through callbacks. This composable keeps no selection state of its own.
                        EpisodeSelector(
                            episodes = episodes,
                            selectedIndex = selectedIndex,
                            episodeStatusText = model?.episodeStatusText(trimmedTail),
                            latestEpisodeNum = trimmedTail,
                            onEpisodeClick = onEpisodeClick,
                            onEpisodeItemClick = onEpisodeItemClick,
                            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
                            playSourceItems = playSourceItems,
                            selectedPlayerCode = playerCode,
                            onSelectPlayer = onSelectPlayer,
                        )
                    }
                }

                // Composed after every status branch except error. onRecommendScroll receives the
                // Int reported by onPositioned.
                RecommendationsSection(
                    recommendations = recommendations,
                    onRecommendItemClick = onRecommendItemClick,
                    modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
                    onPositioned = onRecommendScroll,
                )
            } else {
                // The previewLogged flag limits body_preview_shown to one line across
                // recompositions.
                if (routePreviewBodyShown) {
                    SideEffect {
                        if (!bodyShownMark.previewLogged) {
                            bodyShownMark.previewLogged = true
                            episodePerfLogger.i {
                                "event=body_preview_shown sinceNavMs=${perfSinceMs(navStartMarkMs)}"
                            }
                        }
                    }
                }
                // The test tag tells the preview layout apart from the skeleton layout.
                Column(
                    modifier = Modifier
                        .padding(horizontal = MyukoTheme.paddings.huge)
                        .testTag(
                            if (routePreviewBodyShown) "detail_body_route_preview"
                            else "detail_body_loading",
                        ),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // routePreviewBodyShown implies routePreview is non-null, so the assertion
                    // holds. A tap only sets awaitingIntroOpen; the effect at 196 acts on it once
                    // the content branch composes.
                    if (routePreviewBodyShown) {
                        DetailInfoSection(
                            score = routePreview!!.score.orEmpty(),
                            title = routePreview.title,
                            onTitleClick = {
                                toaster.show("简介加载中")
                                awaitingIntroOpen = true
                            },
                            modifier = Modifier.testTag("detail_title_row"),
                        )
                    } else {
                        // showBlocks is always true at this call, so the placeholder blocks are
                        // painted.
                        DetailInfoSkeleton(
                            showBlocks = true,
                            modifier = Modifier.testTag("detail_body_skeleton"),
                        )
                    }
                }
                // Before detail exists, like, favorite and share only show a toast, while feedback
                // and download are passed through. Like and favorite states and counts are left at
                // their defaults.
                ActionButtonsRow(
                    onLikeClick = { toaster.show("详情加载中") },
                    onFeedbackClick = onFeedbackClick,
                    onFavoriteClick = { toaster.show("详情加载中") },
                    onDownloadClick = onDownloadClick,
                    onShareClick = { toaster.show("详情加载中") },
                    modifier = Modifier.testTag("detail_action_row"),
                    downloadEnabled = !isShareDisabled,
                )
                // The indicator, its drawn signal and its test tag follow whichever loader is in
                // charge. That is fullBodyPhase for the preview and bodyPhase for the skeleton.
                EpisodeSectionPlaceholder(
                    episodeStatusText = routePreview?.episodesText,
                    playSourceItems = playSourceItems,
                    modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
                    supportShown = if (routePreviewBodyShown) {
                        fullBodyPhase == PageLoadingPhase.Shown
                    } else {
                        bodyPhase == PageLoadingPhase.Shown
                    },
                    drawnSignal = if (routePreviewBodyShown) {
                        fullBodyLoaderDrawn
                    } else {
                        bodyIndicatorDrawn
                    },
                    indicatorTestTag = if (routePreviewBodyShown) {
                        "episode_section_loader"
                    } else {
                        "detail_body_indicator"
                    },
                )
                // Recommendations are composed in the loading layout too, so a list that is
                // already loaded appears before detail does.
                RecommendationsSection(
                    recommendations = recommendations,
                    onRecommendItemClick = onRecommendItemClick,
                    modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
                    onPositioned = onRecommendScroll,
                )
            }
        }
        // The bar sits over the top of the scroll content. Its action is onStaleDismiss, which
        // defaults to onRetry.
        StaleContentBar(
            visible = showStaleBar,
            onRetry = onStaleDismiss,
            dismissible = staleDismissible,
            animated = true,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}

/**
 * Booleans are written as 1 or 0, and a null videoId prints as null. Example: ("v1", 120, 24,
 * true) yields "event=episodes_shown videoId=v1 sinceNavMs=120 count=24 loader=1".
 */
fun episodesShownLogLine(videoId: String?, sinceNavMs: Long, count: Int, loader: Boolean): String =
    "event=episodes_shown videoId=$videoId sinceNavMs=$sinceNavMs count=$count loader=${if (loader) 1 else 0}"

/**
 * Formats one finished loader segment, with the shown and relayed flags written as 1 or 0 and
 * holdMs as given.
 */
fun selectorLoaderLogLine(segment: PageLoadingSegment): String =
    "event=selector_loader shown=${if (segment.shown) 1 else 0} holdMs=${segment.holdMs} relay=${if (segment.relayed) 1 else 0}"

/**
 * Skeleton for the title and score row. It keeps the real row's height so the layout does not jump
 * when content replaces it.
 */
@Composable
private fun DetailInfoSkeleton(
    showBlocks: Boolean,
    modifier: Modifier = Modifier,
) {
    // When showBlocks is false the blocks are transparent and only the reserved space remains.
    // When it is true, the block color follows the actual dark mode.
    val blockColor = if (showBlocks) {
        SkeletonColors.block(LocalActualDarkMode.current == ActualDarkMode.Dark)
    } else {
        Color.Transparent
    }
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        // Invisible real section reserves the row's height.
        DetailInfoSection(
            score = "0.0",
            title = "占0",
            onTitleClick = {},
            modifier = Modifier
                .alpha(0f)
                .clearAndSetSemantics {},
        )
        // Title placeholder block.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .height(20.dp)
                .clip(MyukoTheme.shapes.smallMedium)
                .background(blockColor),
        )
        // Score pill placeholder anchored at the right edge.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(56.dp)
                .height(16.dp)
                .clip(MyukoTheme.shapes.smallMedium)
                .background(blockColor),
        )
    }
}
