package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import com.yy.myuko.business.skins.ui.SkinsAwareLoadingImage
import com.yy.myuko.business.skins.ui.SkinsLoadingType
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.foundation.animate.LocalSharedTransitionScope
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.navigation.NavigationStartMarks
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.navigation.isEpisodePushVisuallySettled
import com.yy.myuko.shared.presentation.screen.episode.component.AppBrandLoadingIndicator
import com.yy.myuko.shared.presentation.screen.episode.component.BufferingLogoDefaults
import com.yy.myuko.shared.presentation.screen.episode.component.CoverBackButton
import com.yy.myuko.shared.presentation.screen.episode.component.CoverPlayButton
import com.yy.myuko.shared.presentation.screen.episode.component.InactiveCoverLayer
import com.yy.myuko.shared.presentation.screen.episode.layout.WatchAdVipBannerSlot
import com.yy.myuko.shared.presentation.screen.episode.layout.WatchAdVipBannerSlotHost
import com.yy.myuko.shared.presentation.screen.episode.layout.episodeWideContentWidth
import com.yy.myuko.shared.presentation.screen.episode.widget.episodeContentSkinsBackground
import com.yy.myuko.shared.presentation.screen.episode.widget.episodeInsetsBackdrop
import com.yy.myuko.shared.presentation.screen.episode.widget.isPageEntering
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceBackend
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark

/** Host modifier used while [DeferWhileEntering] splits the release over several frames. */
private val SplitHostModifier = Modifier
  .testTag("episode_enter_split_host")
  .episodeTraceMeasure("R39:EpisodeScreen.measure")

/** True inside [DeferWhileEntering] content when the placeholder was shown on first composition. */
val LocalEnterPlaceholderShown = staticCompositionLocalOf { false }

private val DetailPageNotDeferred: State<Boolean> = mutableStateOf(false)

/** True while the detail part of the page is still deferred by a split enter. */
val LocalEpisodeDetailPageDeferred = staticCompositionLocalOf { DetailPageNotDeferred }

/** The navigation start mark injected for the current episode entry, if any. */
val LocalEpisodeEnterNavStart = staticCompositionLocalOf<TimeMark?> { null }

/** Oldest injected navigation mark [rememberEpisodePerfNavStart] still trusts. */
val EpisodePerfNavStartMaxAge: Duration = 15.seconds

private val EnterContentBackground = Modifier.fillMaxSize().episodeContentSkinsBackground()

private val EnterContentStaticBackground = Modifier.fillMaxSize()

/**
 * Shows [placeholder] while [isEntering] reports true (bounded by [timeoutMs] of frame time),
 * then composes [content].
 *
 * [beforeRelease] runs once entering ends; [ready] may hold the handoff for a few more frames.
 * With [split], release advances one stage per frame: the live host is composed at the shell
 * stage, the detail page is released at the detail stage and the overlay is removed when done.
 *
 * Non-episode callers keep the default [split]=false.
 */
@Composable
fun DeferWhileEntering(
  isEntering: (() -> Boolean)?,
  timeoutMs: Long = 600L,
  placeholder: @Composable () -> Unit,
  beforeRelease: (() -> Unit)? = null,
  ready: (() -> Boolean)? = null,
  split: Boolean = false,
  content: @Composable () -> Unit,
) {
  // Saved across recreation so a restored page never shows the placeholder again. A null or
  // already-finished enter composes content on the first frame.
  var released by rememberSaveable { mutableStateOf(isEntering == null || !isEntering()) }
  // Captured once from the initial state. Later releases do not change it, so content can tell
  // whether it followed a placeholder.
  val placeholderShown = remember { !released }
  // Split mode is fixed at first composition. It applies only when a placeholder was actually
  // shown.
  val splitFrames = remember { placeholderShown && split }
  // Handed to content as the same State object, so the static local never changes and readers
  // observe .value instead.
  val detailDeferred = remember { mutableStateOf(splitFrames) }
  val overlayShown = remember { mutableStateOf(placeholderShown) }

  if (overlayShown.value) {
    // The effect below runs across many frames, so it reads the latest lambdas through these
    // without restarting.
    val latestIsEntering by rememberUpdatedState(isEntering)
    val latestBeforeRelease by rememberUpdatedState(beforeRelease)
    val latestReady by rememberUpdatedState(ready)
    val navStart = remember { NavigationStartMarks.recentMark(EpisodeRouter::class) }
    LaunchedEffect(Unit) {
      // Timing starts at the first frame, not at composition.
      var lastFrameMs = withFrameMillis { it }
      val enterStartMs = lastFrameMs
      // Records every frame time so the ready budget below counts from the last frame seen.
      val frame: suspend () -> Long = { withFrameMillis { it }.also { lastFrameMs = it } }
      // Polls once per frame. With timeoutMs=600 and a start at 1000, it stops at the first frame
      // at or after 1600 even if still entering.
      while (latestIsEntering?.invoke() == true) {
        if (frame() - enterStartMs >= timeoutMs) break
      }
      val logStage: (EpisodeEnterStage) -> Unit = { stage ->
        episodeTraceInstant(EpisodeTraceNames.stage(stage))
        episodePerfLogger.i {
          "event=enter_stage stage=" + stage.name + " sinceNavMs=" +
            (navStart?.elapsedNow()?.inWholeMilliseconds ?: -1L)
        }
      }
      // Read before invoking, so the Vm stage is logged only when a beforeRelease actually ran.
      val earlyVm = latestBeforeRelease != null
      latestBeforeRelease?.invoke()
      if (splitFrames && earlyVm) logStage(EpisodeEnterStage.Vm)
      // Holds the handoff for at most three frames or 100 ms after the last entering frame.
      if (latestReady != null) {
        awaitReleaseReady(
          ready = { latestReady?.invoke() ?: true },
          startMs = lastFrameMs,
          nextFrame = frame,
        )
      }
      // Without split, the content and the overlay swap in the same frame.
      if (!splitFrames) {
        released = true
        overlayShown.value = false
        return@LaunchedEffect
      }
      // One release stage per frame.
      var stage = if (earlyVm) EpisodeEnterStage.Vm else EpisodeEnterStage.Placeholder
      while (stage != EpisodeEnterStage.Done) {
        stage = nextEpisodeEnterStage(stage, false)
        when (stage) {
          EpisodeEnterStage.Placeholder, EpisodeEnterStage.Vm -> Unit
          EpisodeEnterStage.Shell -> released = true
          EpisodeEnterStage.Detail -> detailDeferred.value = false
          EpisodeEnterStage.Done -> overlayShown.value = false
        }
        logStage(stage)
        // Done removes the overlay and ends the effect without waiting for another frame.
        if (stage != EpisodeEnterStage.Done) frame()
      }
    }
  }
  // Later children draw on top, so the overlay covers the live host. propagateMinConstraints makes
  // both fill the host.
  Box(
    if (splitFrames) SplitHostModifier else Modifier,
    propagateMinConstraints = true,
  ) {
    if (released) {
      CompositionLocalProvider(
        LocalEnterPlaceholderShown provides placeholderShown,
        LocalEpisodeDetailPageDeferred provides detailDeferred,
      ) {
        val traceBackend = homeTraceBackend
        val traced = traceBackend.enabled()
        // The flag is read once so begin and end always pair, even if tracing toggles
        // mid-composition.
        if (traced) traceBackend.begin("R39:EpisodeScreen.compose")
        content()
        if (traced) traceBackend.end()
      }
    }
    // The placeholder stays on top of the live host until the overlay is released.
    EnterOverlay(overlayShown, placeholder)
  }
}

/** Reserves the watch-ad/VIP banner slot so the skeleton does not shift once the page appears. */
@Composable
private fun EnterBannerReserve() {
  WatchAdVipBannerSlotHost(WatchAdVipBannerSlot.Reserved, {}, false)
}

@Composable
private fun EnterCover(
  cover: String?,
  modifier: Modifier,
) {
  // Previews skip cover loading entirely.
  if (cover.isNullOrBlank() || LocalInspectionMode.current) return
  Box(modifier) {
    InactiveCoverLayer(cover)
  }
}

@Composable
private fun EnterLoading(
  appIconImage: ImageBitmap?,
  modifier: Modifier,
) {
  Box(modifier.testTag("episode_enter_loading"), contentAlignment = Alignment.Center) {
    if (!LocalInspectionMode.current) {
      SkinsAwareLoadingImage(SkinsLoadingType.Page, BufferingLogoDefaults.compactRingSize) {
        AppBrandLoadingIndicator(
          iconSize = BufferingLogoDefaults.compactIconSize,
          ringSize = BufferingLogoDefaults.compactRingSize,
          logoImage = appIconImage,
        )
      }
    }
  }
}

@Composable
private fun EnterOverlay(
  shown: State<Boolean>,
  content: @Composable () -> Unit,
) {
  // The State is read here, so the overlay's own scope observes the flip.
  if (!shown.value) return
  Box(propagateMinConstraints = true) {
    content()
  }
}

@Composable
private fun EnterPlayerCenter(
  showCover: Boolean,
  showLoading: Boolean,
  appIconImage: ImageBitmap?,
  modifier: Modifier,
) {
  // The play button wins over the loading indicator. With neither flag set, nothing is drawn.
  when {
    showCover -> Box(modifier, contentAlignment = Alignment.Center) {
      CoverPlayButton(null)
    }
    showLoading -> EnterLoading(appIconImage, modifier)
  }
}

/**
 * Hosts a page model created by [create] behind [DeferWhileEntering].
 *
 * When [createBeforeEnter] is true and creation is not held back by a tracked enter, the model is
 * created right away and handed to [placeholder]; otherwise [content] creates it after release.
 * [canRelease] decides whether an early model is ready for the live host.
 */
@Composable
fun <T : Any> EpisodeEnterHost(
  isEntering: (() -> Boolean)?,
  isEnterTracked: Boolean,
  create: @Composable () -> T,
  createBeforeEnter: Boolean = true,
  placeholder: @Composable (T?) -> Unit,
  beforeRelease: (() -> Unit)? = null,
  canRelease: (T) -> Boolean = { true },
  split: Boolean = false,
  content: @Composable (T) -> Unit,
) {
  val createMark = remember { EnterHostCreateMark<T>() }
  val latestBeforeRelease by rememberUpdatedState(beforeRelease)
  val latestCanRelease by rememberUpdatedState(canRelease)
  val beforeReleaseRan = remember { mutableStateOf(false) }
  // If the host leaves before any model was created, beforeRelease still runs once on dispose.
  DisposableEffect(createMark) {
    onDispose {
      if (!createMark.created && !beforeReleaseRan.value) latestBeforeRelease?.invoke()
    }
  }
  // Untracked, predicate-less or already-settled entries may create the model at once. A tracked
  // enter waits for beforeRelease to flip this.
  var createContent by rememberSaveable {
    mutableStateOf(!isEnterTracked || isEntering == null || !isEntering())
  }
  // After beforeRelease sets createContent, the next composition creates the early model. ready
  // below then sees it within the hold frames.
  val early: T? = if (createContent && createBeforeEnter) {
    val traceBackend = homeTraceBackend
    val traced = traceBackend.enabled()
    if (traced) traceBackend.begin("R39:Enter.vmCreate")
    val created = create()
    if (traced) traceBackend.end()
    createMark.created = true
    createMark.early = created
    created
  } else {
    null
  }
  // No timeoutMs is passed, so the 600 ms default bounds the enter.
  DeferWhileEntering(
    isEntering = isEntering,
    placeholder = { placeholder(early) },
    beforeRelease = if (isEnterTracked) {
      {
        beforeReleaseRan.value = true
        latestBeforeRelease?.invoke()
        createContent = true
      }
    } else if (beforeRelease != null) {
      {
        beforeReleaseRan.value = true
        latestBeforeRelease?.invoke()
      }
    } else {
      // Untracked hosts without a beforeRelease pass none, so no Vm stage is logged.
      null
    },
    ready = {
      val created = createMark.early
      created != null && latestCanRelease(created)
    },
    split = split,
  ) {
    // A model created here sits at a different composition position than an early one, so its
    // remembered state is separate.
    val model = if (early == null) {
      create().also { createMark.created = true }
    } else {
      early
    }
    content(model)
  }
}

/**
 * What the skeleton draws from the parameters: [subtitle] is the score; [showEpisodeSelector] the
 * like and collect actions; [showActionRow] the recommendation card blocks; [episodeNumber],
 * [episodeCount], [seasonNumber] and [seasonCount] the comment and review tab counts and the like
 * and collect counts; [entryInfo] the episode chips; [description] the selector status text;
 * [ambientContainers] the recommendation cards.
 */
@Composable
fun EpisodeEnterPlaceholder(
  modifier: Modifier = Modifier,
  title: String? = null,
  subtitle: String? = null,
  showBannerReserve: Boolean = false,
  isWideMode: Boolean = currentAppWindowAdaptiveInfo().let { info ->
    info.windowSizeClass.isWidthAtLeastBreakpoint(840) ||
      !info.windowSizeClass.isHeightAtLeastBreakpoint(480)
  },
  contentWidth: Dp = with(LocalDensity.current) {
    // Defaults to the full window width, converted from pixels to dp.
    LocalWindowInfo.current.containerSize.width.toDp()
  },
  showEpisodeSelector: Boolean = true,
  appIconImage: ImageBitmap? = null,
  showActionRow: Boolean = false,
  episodeNumber: Int? = null,
  episodeCount: Int? = null,
  seasonNumber: Int? = null,
  seasonCount: Int? = null,
  entryInfo: EnterEpisodeRow? = null,
  description: String? = null,
  cover: String? = null,
  showLoading: Boolean = true,
  ambientContainers: List<FilmUiModel>? = null,
  showPlayButton: Boolean = false,
  onPlayerBackClick: (() -> Unit)? = null,
) {
  // The skins background is used only while loading. Otherwise the area is just filled.
  val episodeBackgroundModifier = if (showLoading) {
    EnterContentBackground
  } else {
    EnterContentStaticBackground
  }
  // Wide mode pads by the full system bars; narrow mode only by the status bars.
  val insets = if (isWideMode) {
    MyukoWindowInsets.systemBars
  } else {
    MyukoWindowInsets.statusBarsIgnoringVisibility
  }
  // The background and backdrop come before the insets padding, so they also cover the bar area.
  val commonModifier = modifier
    .fillMaxSize()
    .testTag("episode_enter_placeholder")
    .background(MyukoTheme.colorScheme.bgColorPage)
    .episodeInsetsBackdrop(insets)
    .windowInsetsPadding(insets)
  if (isWideMode) {
    Row(commonModifier) {
      Box(
        Modifier
          .weight(1f)
          .fillMaxHeight()
          .background(Color.Black)
          .testTag("episode_enter_player_area"),
        contentAlignment = Alignment.Center,
      ) {
        EnterCover(cover, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        EnterPlayerCenter(
          showCover = showPlayButton,
          showLoading = showLoading,
          appIconImage = appIconImage,
          modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        )
        // Placed last so the back button draws above the cover and center content.
        if (onPlayerBackClick != null) CoverBackButton(onPlayerBackClick, Modifier.align(Alignment.TopStart))
      }
      val wideContentWidth = episodeWideContentWidth(contentWidth)
      Column(
        Modifier
          .width(wideContentWidth)
          .fillMaxHeight()
          .testTag("episode_enter_content_column"),
      ) {
        if (showBannerReserve) EnterBannerReserve()
        EpisodeEnterSkeleton(
          wideContentWidth,
          episodeBackgroundModifier,
          title,
          subtitle,
          showReviews = showActionRow,
          showSelector = showEpisodeSelector,
          commentCount = episodeNumber,
          reviewCount = episodeCount,
          likeCount = seasonNumber,
          collectionCount = seasonCount,
          episodeRow = entryInfo,
          selectorSubtitleText = description,
          recommendations = ambientContainers,
        )
      }
    }
  } else {
    Column(commonModifier) {
      Box(
        Modifier
          .fillMaxWidth()
          .aspectRatio(16f / 9f)
          .background(Color.Black)
          .testTag("episode_enter_player_area"),
      ) {
        EnterCover(cover, Modifier.fillMaxSize())
        EnterPlayerCenter(
          showCover = showPlayButton,
          showLoading = showLoading,
          appIconImage = appIconImage,
          modifier = Modifier.fillMaxSize(),
        )
        if (onPlayerBackClick != null) CoverBackButton(onPlayerBackClick, Modifier.align(Alignment.TopStart))
      }
      if (showBannerReserve) EnterBannerReserve()
      EpisodeEnterSkeleton(
        contentWidth,
        episodeBackgroundModifier,
        title,
        subtitle,
        showReviews = showActionRow,
        showSelector = showEpisodeSelector,
        commentCount = episodeNumber,
        reviewCount = episodeCount,
        likeCount = seasonNumber,
        collectionCount = seasonCount,
        episodeRow = entryInfo,
        selectorSubtitleText = description,
        recommendations = ambientContainers,
      )
    }
  }
}

/**
 * Polls [ready] once per [nextFrame] for at most [maxFrames] frames, stopping early once
 * [budgetMs] have passed since [startMs]. Returns the number of frames waited.
 */
internal suspend fun awaitReleaseReady(
  ready: () -> Boolean,
  startMs: Long,
  maxFrames: Int = 3,
  budgetMs: Long = 100L,
  nextFrame: suspend () -> Long = { withFrameMillis { it } },
): Int {
  // ready is checked before any frame, so an immediately ready state returns 0. With startMs=1000,
  // a first frame at 1110 returns 1. Frames at 1016, 1033 and 1050 return 3.
  var frames = 0
  while (!ready() && frames < maxFrames) {
    val now = nextFrame()
    frames++
    if (now - startMs >= budgetMs) break
  }
  return frames
}

/**
 * Null when the lifecycle owner is not a back stack entry.
 */
@Composable
internal fun currentNavEntryIdOrNull(): String? = (LocalLifecycleOwner.current as? NavBackStackEntry)?.id

/** Episode release stages in display order. */
internal fun nextEpisodeEnterStage(
  current: EpisodeEnterStage,
  canProvideModel: Boolean,
): EpisodeEnterStage = when (current) {
  // The Vm stage exists only when a model can be provided.
  EpisodeEnterStage.Placeholder -> if (canProvideModel) {
    EpisodeEnterStage.Vm
  } else {
    EpisodeEnterStage.Shell
  }

  EpisodeEnterStage.Vm -> EpisodeEnterStage.Shell
  EpisodeEnterStage.Shell -> EpisodeEnterStage.Detail
  // Done is terminal, so repeated calls stay at Done.
  EpisodeEnterStage.Detail, EpisodeEnterStage.Done -> EpisodeEnterStage.Done
}

/** Elapsed milliseconds since [mark]; -1L when there is no mark. */
internal fun perfSinceMs(mark: TimeMark?): Long = mark?.elapsedNow()?.inWholeMilliseconds ?: -1L

/** True when a completed prewarm loaded classes without failures within [budgetMs]. */
internal fun prewarmAllowsInTransitionVm(
  cost: EpisodeEntryPrewarmCost?,
  budgetMs: Long = 200L,
): Boolean = cost != null &&
  cost.classesLoaded > 0 &&
  cost.classesFailed == 0 &&
  cost.classPreloadCostMs in 0..budgetMs

/** Counts composed frames up to two; starts complete when [showFrames] is false. */
@Composable
internal fun rememberEnterFramesPassed(showFrames: Boolean): Int {
  // Caps at 2 and launches no effect when showFrames is false. Callers see 0, 1, then 2 on
  // successive frames.
  var passed by remember { mutableIntStateOf(if (showFrames) 0 else 2) }
  if (passed < 2) {
    LaunchedEffect(Unit) {
      while (passed < 2) {
        withFrameMillis { }
        passed++
      }
    }
  }
  return passed
}

/**
 * Enter-track predicate for Episode cards: true while the page enter transition is running and
 * the episode push has not visually settled. Null without a shared transition for [hotId].
 */
@Composable
internal fun rememberEpisodeCardEntering(hotId: String?): (() -> Boolean)? {
  // The visibility scope is read only when a shared transition scope exists for a non-null id.
  val sharedActive = hotId != null && LocalSharedTransitionScope.current != null
  val transition = if (sharedActive) LocalAnimatedVisibilityScope.current.transition else null
  val navEntryId = currentNavEntryIdOrNull()
  // Rebuilt when the transition or back stack entry changes. The lambda reads current state on
  // each call.
  return remember(transition, navEntryId) {
    transition?.let { enterTransition ->
      {
        isPageEntering(enterTransition.currentState, enterTransition.targetState) &&
          !isEpisodePushVisuallySettled(navEntryId)
      }
    }
  }
}

/** Most recent navigation start mark for [EpisodeRouter], remembered once. */
@Composable
internal fun rememberEpisodeEnterNavStart(): TimeMark? = remember {
  // Taken once. Marks recorded later are ignored by this composition.
  NavigationStartMarks.recentMark(EpisodeRouter::class)
}

/**
 * Episode perf baseline: the injected [LocalEpisodeEnterNavStart] mark while it is not older than
 * [EpisodePerfNavStartMaxAge], otherwise [pageEnterStart].
 */
@Composable
internal fun rememberEpisodePerfNavStart(pageEnterStart: TimeMark?): TimeMark? {
  val injectedStart = LocalEpisodeEnterNavStart.current
  return remember(injectedStart, pageEnterStart) {
    // Age is checked only when the keys change. A 16 s old injected mark falls back to
    // pageEnterStart, but a mark that ages past 15 s after this check is kept.
    injectedStart?.takeIf { it.elapsedNow() <= EpisodePerfNavStartMaxAge } ?: pageEnterStart
  }
}

/**
 * Decides whether an Episode entry should create its VM after the enter transition: true while a
 * tracked enter is running and the prewarm does not allow creating it during the transition.
 */
internal fun shouldDeferEpisodeVmCreation(
  isEnterTracked: Boolean,
  isEntering: (() -> Boolean)?,
  warmCost: EpisodeEntryPrewarmCost?,
): Boolean = isEnterTracked &&
  isEntering != null &&
  isEntering() &&
  !prewarmAllowsInTransitionVm(warmCost)

/** Split the enter frames only while a tracked enter is running. */
internal fun shouldSplitEpisodeEnterFrames(
  isEnterTracked: Boolean,
  isEntering: (() -> Boolean)?,
): Boolean = isEnterTracked && isEntering != null && isEntering()
