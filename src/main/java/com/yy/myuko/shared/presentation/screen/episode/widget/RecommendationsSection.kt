/*
 * Renders the recommendation grid of the episode screen and chooses, on each composition, between
 * held cards, a sized skeleton placeholder, the fading-in grid, a retry entry and a default
 * skeleton. Composition locals supply pending, failure, retry, carry-over and readiness flags, so
 * a parent can drive the section without passing arguments. The readiness helpers return
 * State<Boolean> gates that open after a nav transition, a fullscreen exit or the first frames
 * with items. RecommendationsFirstArrival, shared through LocalRecommendationsFirstArrival,
 * records whether the grid has been shown, and it switches off carried cards and held skeletons
 * afterwards. RecommendationsPlaceholderMark records how long the empty placeholder was on screen,
 * and that time decides whether the grid fades in.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.SkeletonColors
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.screen.episode.LocalEnterPlaceholderShown
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.TitleScaffold
import com.yy.myuko.shared.presentation.widget.film.FilmGrid
import com.yy.myuko.shared.presentation.widget.film.FilmItemPlaceholder
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import com.yy.myuko.shared.presentation.widget.film.calculateFilmGridColumns
import com.yy.myuko.shared.presentation.widget.film.trimToFullRows
import com.yy.myuko.shared.presentation.widget.rememberDeferredUntilFrames

import kotlinx.coroutines.flow.first

import kotlin.math.roundToInt
import kotlin.time.TimeSource

/** Read by the episode entry class preload (EpisodeEntryClassPreload_jvmKt) when it loads this file's class. */
const val probe: Int = 0

/**
 * Length of the grid's alpha fade, in milliseconds, used by rememberRecommendationsFadeIn.
 */
private const val RecommendFadeInDurationMillis = 180

// Number of full rows the recommendation preview shows.
private const val RecommendationPreviewRows = 3

// Default row count of the loading placeholder.
private const val RecommendPlaceholderRows = 2

/** Whether a recommendation load is pending. Defaults to `false`. */
val LocalRecommendationsPending: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Whether the recommendation load failed; shows a retry entry instead of the placeholder. Defaults to `false`. */
val LocalRecommendationsLoadFailed: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Retry callback for the failed-load retry entry. No-op by default. */
val LocalRecommendationsRetry: ProvidableCompositionLocal<() -> Unit> = compositionLocalOf { {} }

/** Whether the enter skeleton is carried over into the recommendation placeholder. Defaults to `false`. */
val LocalRecommendationsSkeletonCarried: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * [LocalRecommendationsSkeletonCarried]'s sibling: true when snapshot-backed cards are carried, so the section
 * renders them (see [RecommendationsSnapshotCards]) until the grid has been shown. Defaults to `false`.
 */
val LocalRecommendationsCardsCarried: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Readiness gate for composing the recommendation rows. While false, held cards are shown instead.
 * The default is always ready.
 */
val LocalRecommendationsComposeReady: ProvidableCompositionLocal<State<Boolean>> = staticCompositionLocalOf { RecommendationsAlwaysReady }

// Shared default instance for [LocalRecommendationsComposeReady].
private val RecommendationsAlwaysReady: State<Boolean> = newRecommendationsAlwaysReady()

/**
 * Returns AlwaysTrueState, the value behind RecommendationsAlwaysReady and so the default of
 * LocalRecommendationsComposeReady.
 */
fun newRecommendationsAlwaysReady(): State<Boolean> = AlwaysTrueState

/**
 * Owner-scoped first-arrival state for the recommendation grid. Null by default, in which case each section
 * remembers its own instance.
 */
val LocalRecommendationsFirstArrival: ProvidableCompositionLocal<RecommendationsFirstArrival?> = staticCompositionLocalOf { null }

/**
 * An unbounded width passes 0 to calculateFilmGridColumns, so the column count never depends on an
 * infinite maxWidth.
 */
fun recommendationGridColumns(hasBoundedWidth: Boolean, maxWidth: Int): Int = calculateFilmGridColumns(if (hasBoundedWidth) maxWidth else 0)

/** True when both [a] and [b] are true. */
@Composable
fun rememberBothReady(a: State<Boolean>, b: State<Boolean>): State<Boolean> = remember(a, b) { derivedStateOf { a.value && b.value } }

/**
 * Ready immediately unless a nav transition is running while the detail is scrolled to the top; otherwise it
 * becomes ready once the transition ends, or once [timeoutMs] have passed since the first frame.
 */
@Composable
fun rememberEnterTransitionBelowFoldReady(navTransitioning: State<Boolean>, detailScrollState: ScrollState, timeoutMs: Long = 600): State<Boolean> {
    // Unkeyed remember, so the initial readiness is decided once on first composition and later
    // scroll or transition changes do not reset it.
    val ready = remember {
        // Read without observation so this check neither subscribes the composition to the two
        // states nor recomposes when they change.
        val transitioning = Snapshot.withoutReadObservation { navTransitioning.value && detailScrollState.value == 0 }
        mutableStateOf(!transitioning)
    }
    // Keyed on Unit, so the wait loop starts once per composition of this helper.
    LaunchedEffect(Unit) {
        // Already ready at first composition: no wait and no log entry.
        if (Snapshot.withoutReadObservation { ready.value }) return@LaunchedEffect
        val wallStart = TimeSource.Monotonic.markNow()
        // Converts the timeout to frame-clock nanoseconds; the default 600ms becomes
        // 600,000,000ns.
        val timeoutNanos = timeoutMs * 1_000_000L
        // The timeout is measured from this first frame time, not from wallStart, so time spent
        // before the first frame does not count.
        val firstFrameAt = withFrameNanos { it }
        // Polled once per frame rather than observed, so the loop stops on the first frame where
        // the transition has ended.
        var settled = !navTransitioning.value
        while (!settled) {
            val frameTime = withFrameNanos { it }
            // With the first frame at F, the loop gives up on the first frame at or after F +
            // 600ms even if the transition is still running.
            if (frameTime - firstFrameAt >= timeoutNanos) break
            settled = !navTransitioning.value
        }
        // Set on both exits, whether settled or timed out, so the gate always opens.
        ready.value = true
        // settled=false in this log means the timeout opened the gate.
        episodePerfLogger.i {
            "event=enter_below_fold_defer settled=$settled" +
                " waitMs=${wallStart.elapsedNow().inWholeMilliseconds}"
        }
    }
    return ready
}

/**
 * Fullscreen-exit counterpart of [rememberEnterTransitionBelowFoldReady]: when exiting fullscreen with the detail
 * scrolled to the top, readiness is deferred by two frames; otherwise no defer key is used.
 */
@Composable
fun rememberFullscreenExitBelowFoldReady(exitingFullscreen: Boolean, detailScrollState: ScrollState): State<Boolean> {
    // Chosen once: a fresh Any() only when exiting fullscreen at scroll 0, otherwise null.
    val deferKey = remember {
        if (exitingFullscreen && Snapshot.withoutReadObservation { detailScrollState.value } == 0) Any() else null
    }
    // Readiness comes from rememberDeferredUntilFrames with a count of 2 and this key.
    val ready = rememberDeferredUntilFrames(2, deferKey)
    // exitingFullscreen is captured at first composition, so a later change neither adds nor
    // removes this logging effect.
    if (remember { exitingFullscreen }) {
        LaunchedEffect(Unit) {
            val wallStart = TimeSource.Monotonic.markNow()
            val deferred = deferKey != null
            if (deferred) {
                // Suspends until the deferred gate reports ready, so waitMs covers the full defer.
                snapshotFlow { ready.value }.first { it }
            }
            episodePerfLogger.i {
                "event=fs_exit_below_fold_defer deferred=$deferred" +
                    " frames=${if (deferred) 2 else 0}" +
                    " waitMs=${wallStart.elapsedNow().inWholeMilliseconds}"
            }
        }
    }
    return ready
}

/**
 * Plain 0 -> 1 alpha fade over [RecommendFadeInDurationMillis]. [startFaded] sets the initial value; without it
 * nothing is animated.
 */
@Composable
private fun rememberRecommendationsFadeIn(startFaded: Boolean): State<Float> {
    // startFaded is read only on first composition; false starts at 1 and nothing animates.
    val alpha = remember { Animatable(if (startFaded) 0f else 1f) }
    // The Animatable key stays stable, so the fade runs at most once per remembered instance.
    LaunchedEffect(alpha) {
        if (alpha.value < 1f) alpha.animateTo(1f, tween(durationMillis = RecommendFadeInDurationMillis))
    }
    return alpha.asState()
}

/**
 * Becomes ready one frame after the section first has items, but only for the first section that arms the
 * given [arrival]; otherwise the defer key stays null.
 */
@Composable
fun rememberRecommendationsFirstArrivalReady(
    hasItems: Boolean,
    arrival: RecommendationsFirstArrival? = LocalRecommendationsFirstArrival.current,
): State<Boolean> {
    // Falls back to a per-call instance when no shared arrival is given, so a lone section still
    // arms itself.
    val resolvedArrival = arrival ?: remember { RecommendationsFirstArrival() }
    // Holds this section's own key across recompositions; once set it is never cleared here.
    val arrivalKey = remember { SectionArrivalKey() }
    // Only the first section that has items while the shared arrival is unarmed takes the key;
    // every later section, or this one arriving after another armed it, keeps a null key.
    if (hasItems && arrivalKey.key == null && !resolvedArrival.armed) {
        resolvedArrival.armed = true
        arrivalKey.key = Any()
    }
    // The key is the only input that differs between the arming section and the others.
    return rememberDeferredUntilFrames(1, arrivalKey.key)
}

/**
 * Recommendation grid section with loading placeholder, held/snapshot cards, fade-in and a retry entry on
 * failure. [onPositioned] receives the section's y position in its parent once it has items.
 */
@Composable
fun ColumnScope.RecommendationsSection(
    recommendations: List<FilmUiModel>,
    onRecommendItemClick: (FilmUiModel) -> Unit,
    modifier: Modifier = Modifier,
    pending: Boolean = LocalRecommendationsPending.current,
    loadFailed: Boolean = LocalRecommendationsLoadFailed.current,
    onRetry: () -> Unit = LocalRecommendationsRetry.current,
    onPositioned: (Int) -> Unit = {},
) {
    // Keeps the latest callback, so the dispose handler and onPlaced never call a stale lambda.
    val currentOnPositioned by rememberUpdatedState(onPositioned)
    DisposableEffect(Unit) {
        // Leaving composition reports position 0.
        onDispose { currentOnPositioned(0) }
    }
    val hasItems = recommendations.isNotEmpty()
    val composeReady = LocalRecommendationsComposeReady.current
    // Resolved here and passed on explicitly, so the arrival gate and gridShown use the same
    // instance.
    val firstArrival = LocalRecommendationsFirstArrival.current ?: remember { RecommendationsFirstArrival() }
    val firstArrivalReady = rememberRecommendationsFirstArrivalReady(hasItems, firstArrival)
    // Per-section record of how long the empty placeholder was shown and whether its skeleton was
    // drawn.
    val placeholderMark = remember { RecommendationsPlaceholderMark() }
    // Carried cards apply only until this section's grid has been shown once.
    val cardsCarried = LocalRecommendationsCardsCarried.current && !firstArrival.gridShown
    // Either the carry-over local or the enter placeholder having been shown counts as a carried
    // skeleton.
    val skeletonCarried = LocalRecommendationsSkeletonCarried.current || LocalEnterPlaceholderShown.current
    // Carried cards win over a held skeleton, and both end once the grid has been shown.
    val holdSkeleton = skeletonCarried && !firstArrival.gridShown && !cardsCarried
    // onPlaced reports the y position only while items exist, so a pending or failed section never
    // overwrites the position.
    AnimatedVisibility(
        visible = hasItems || pending || loadFailed,
        modifier = Modifier.onPlaced { coordinates ->
            if (hasItems) currentOnPositioned(coordinates.positionInParent().y.roundToInt())
        },
        enter = fadeIn(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        BoxWithConstraints(modifier) {
            // maxWidth is in dp, and its integer value is what the column calculation receives.
            val columns = recommendationGridColumns(constraints.hasBoundedWidth, maxWidth.value.toInt())
            // rows is a trimmed list of films, not a list of rows, and it is recomputed only when
            // the items or the column count change.
            val rows = remember(recommendations, columns) {
                trimToFullRows(recommendations, columns, RecommendationPreviewRows)
            }
            TitleScaffold(
                { SingleText("\u63a8\u8350") },
                contentPadding = PaddingValues(bottom = MyukoTheme.paddings.large),
            ) {
                // Branch order matters: the compose-readiness gate is checked first, then the
                // first-arrival gate with carried cards, then the first-arrival gate alone, and
                // the branches without items come last.
                if (hasItems && !composeReady.value) {
                    // Before the gate opens, cards keep their skeleton if a skeleton or cards were
                    // carried in.
                    RecommendationsHeldCards(columns, rows, holdSkeleton || cardsCarried)
                } else if (hasItems && !firstArrivalReady.value && cardsCarried) {
                    // Carried cards keep the snapshot tag until the first-arrival frame passes,
                    // matching RecommendationsSnapshotCards.
                    RecommendationsHeldCards(columns, rows, true, "recommendations_snapshot_card")
                } else if (hasItems && !firstArrivalReady.value) {
                    // Row count is a ceiling division: 7 films in 3 columns gives (7+2)/3 = 3
                    // rows, and with count 7 the last row has one skeleton and two empty cells.
                    RecommendationsPlaceholder(
                        columns,
                        (rows.size + columns - 1) / columns,
                        rows.size,
                        { index -> rows[index].episodeStatusText.isNotBlank() },
                        keepSkeleton = recommendationsKeepSkeleton(holdSkeleton, placeholderMark.skeletonShown),
                    )
                } else if (hasItems) {
                    // The grid fades only when the empty placeholder had been up for 100ms or
                    // more; otherwise it appears at full alpha.
                    val fadeIn = rememberRecommendationsFadeIn(recommendationsShouldFadeIn(placeholderMark.waitedMillis))
                    // Derived so this scope recomposes only when fading starts or stops, not on
                    // every alpha step.
                    val fading by remember { derivedStateOf { fadeIn.value < 1f } }
                    // Set after a successful commit; later compositions then see gridShown and
                    // stop carrying cards or skeletons.
                    SideEffect { firstArrival.gridShown = true }
                    Box {
                        // Keep the placeholder underneath while the grid fades in.
                        if (fading) {
                            // Same size and labels as the pre-arrival placeholder, so the layout
                            // under the grid does not jump during the fade.
                            RecommendationsPlaceholder(
                                columns,
                                (rows.size + columns - 1) / columns,
                                rows.size,
                                { index -> rows[index].episodeStatusText.isNotBlank() },
                                keepSkeleton = true,
                            )
                        }
                        // Alpha is read in graphicsLayer, so each fade step redraws the layer
                        // without recomposing the grid.
                        FilmGrid(
                            rows,
                            columns,
                            Modifier.testTag("recommendations_grid").graphicsLayer { alpha = fadeIn.value },
                            onItemClick = onRecommendItemClick,
                        )
                    }
                } else if (loadFailed && !pending) {
                    // Retry entry appears only when loading failed and no reload is pending;
                    // tapping calls onRetry.
                    SingleText(
                        "\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5",
                        Modifier.fillMaxWidth()
                            .clickable(onClick = onRetry)
                            .padding(vertical = MyukoTheme.paddings.huge)
                            .testTag("recommendations_retry"),
                        textAlign = TextAlign.Center,
                        style = MyukoTheme.typography.bodyMedium,
                    )
                } else {
                    // Default placeholder for the pending state with no items; its mark records
                    // how long it was shown.
                    RecommendationsPlaceholder(columns, mark = placeholderMark, keepSkeleton = true)
                    // Recorded after commit so a later item-sized placeholder keeps its skeleton
                    // through recommendationsKeepSkeleton.
                    SideEffect { placeholderMark.skeletonShown = true }
                }
            }
        }
    }
}

/**
 * Skeleton grid of [rows] x [columns] cells, of which the first [count] hold a skeleton card. With a [mark],
 * frame times are recorded into it until it has waited 100ms.
 */
@Composable
private fun RecommendationsPlaceholder(
    columns: Int,
    rows: Int = RecommendPlaceholderRows,
    count: Int = rows * columns,
    showLabel: (Int) -> Boolean = { true },
    mark: RecommendationsPlaceholderMark? = null,
    keepSkeleton: Boolean = false,
) {
    // Same test tag as RecommendationsHeldCards, so tests see either state as the placeholder.
    Column(
        Modifier.testTag("recommendations_placeholder"),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
    ) {
        if (mark != null) {
            // Keyed on the mark, so frame recording survives recompositions of the placeholder.
            LaunchedEffect(mark) {
                // Records the first and the latest frame time on every frame until the mark
                // reports 100ms or more, the same threshold recommendationsShouldFadeIn uses.
                while (mark.waitedMillis < 100L) {
                    withFrameNanos { frameNanos ->
                        if (mark.firstFrameNanos == null) mark.firstFrameNanos = frameNanos
                        mark.lastFrameNanos = frameNanos
                    }
                }
            }
        }
        for (row in 0 until rows) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            ) {
                for (column in 0 until columns) {
                    // Every cell takes an equal weight, empty ones included, so cards keep the
                    // same width as in the full grid.
                    Box(Modifier.weight(1f)) {
                        val index = row * columns + column
                        // Cells at index count or above stay empty.
                        if (index < count) {
                            RecommendationSkeletonCard(showLabel(index), keepSkeleton)
                        }
                    }
                }
            }
        }
    }
}

/** Placeholder cards for [films], laid out [columns] per row; short rows are padded with empty cells. */
@Composable
private fun RecommendationsHeldCards(
    columns: Int,
    films: List<FilmUiModel>,
    keepSkeleton: Boolean = false,
    cardTag: String = "recommendations_skeleton_card",
) {
    // chunked leaves only the last row short, for example 5 films in 3 columns gives rows of 3 and
    // 2.
    val chunks = remember(films, columns) { films.chunked(columns) }
    Column(
        Modifier.testTag("recommendations_placeholder"),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
    ) {
        for (rowFilms in chunks) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            ) {
                for (film in rowFilms) {
                    // Clears the card's inner semantics and leaves only cardTag, so tests can
                    // count held cards by tag.
                    Box(Modifier.weight(1f).clearAndSetSemantics { testTag = cardTag }) {
                        FilmItemPlaceholder(null, film, true, true, true, keepSkeleton = keepSkeleton)
                    }
                }
                // Pads the short row with equal-weight empty boxes, so its cards keep full-row
                // widths; 3 columns with 2 films adds one filler.
                for (filler in 0 until columns - rowFilms.size) {
                    Box(Modifier.weight(1f))
                }
            }
        }
    }
}

/** A single skeleton card; blocks are transparent unless [keepSkeleton] is set. */
@Composable
private fun RecommendationSkeletonCard(showLabel: Boolean = true, keepSkeleton: Boolean = false) {
    // keepSkeleton false gives transparent blocks: the card keeps its size but draws nothing.
    val blockColor = if (keepSkeleton) {
        SkeletonColors.block(LocalActualDarkMode.current == ActualDarkMode.Dark)
    } else {
        Color.Transparent
    }
    // Descendant semantics are replaced by a single test tag.
    Column(Modifier.clearAndSetSemantics { testTag = "recommendations_skeleton_card" }) {
        Box(
            Modifier.fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(MyukoTheme.shapes.smallMedium)
                .background(blockColor)
        )
        Spacer(Modifier.height(MyukoTheme.paddings.extraSmall))
        Box {
            // Invisible text reserves the line height of the title.
            SingleText("\u53600", color = Color.Transparent, style = MyukoTheme.typography.bodyMedium)
            Box(
                Modifier.align(Alignment.CenterStart)
                    .fillMaxWidth(0.7f)
                    .height(10.dp)
                    .clip(MyukoTheme.shapes.smallMedium)
                    .background(blockColor)
            )
        }
        if (showLabel) {
            // Transparent label text reserves the label line only for cards that would show one,
            // matching the grid's card heights.
            SingleText("\u53600", color = Color.Transparent, style = MyukoTheme.typography.labelLarge)
        }
    }
}

/** Snapshot-backed cards shown in place of the recommendation grid. */
@Composable
fun RecommendationsSnapshotCards(films: List<FilmUiModel>, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.testTag("recommendations_snapshot")) {
        // Uses the same column and trim rules as RecommendationsSection, so snapshot cards line up
        // with the grid that replaces them.
        val columns = recommendationGridColumns(constraints.hasBoundedWidth, maxWidth.value.toInt())
        val rows = remember(films, columns) { trimToFullRows(films, columns, RecommendationPreviewRows) }
        RecommendationsHeldCards(columns, rows, true, "recommendations_snapshot_card")
    }
}

/**
 * A skeleton is kept if one was carried in or if the default placeholder already drew one, so the
 * placeholder keeps its skeleton instead of switching to transparent blocks.
 */
fun recommendationsKeepSkeleton(holdSkeleton: Boolean, skeletonShown: Boolean): Boolean = holdSkeleton || skeletonShown

/**
 * The 100ms threshold matches the frame-recording loop in RecommendationsPlaceholder; 99ms gives
 * no fade and 100ms gives one.
 */
fun recommendationsShouldFadeIn(waitedMillis: Long): Boolean = waitedMillis >= 100L

/** A [State] that is always true. */
private object AlwaysTrueState : State<Boolean> {
    override val value: Boolean get() = true
}

/** One section's arrival key: set once when this section armed the first arrival, else null. */
private class SectionArrivalKey {
    var key: Any? = null
}

/**
 * What one section's empty placeholder went through: whether its skeleton was drawn, and the
 * first and latest frame times while it was on screen. Plain fields, written from effects and read
 * on later compositions.
 */
private class RecommendationsPlaceholderMark {
    var skeletonShown: Boolean = false
    var firstFrameNanos: Long? = null
    var lastFrameNanos: Long? = null

    /** How long the placeholder has been on screen, from its first to its latest frame; 0 before two frames. */
    val waitedMillis: Long
        get() {
            val first = firstFrameNanos ?: return 0L
            val last = lastFrameNanos ?: return 0L
            return (last - first) / 1_000_000L
        }
}
