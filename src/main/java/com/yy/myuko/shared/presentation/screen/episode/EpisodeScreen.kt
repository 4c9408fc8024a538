package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.navigation.NavigationStartMarks
import com.yy.myuko.shared.data.danmaku.local.DanmakuEnabledMirror
import com.yy.myuko.shared.data.prefetch.StartPlayYield
import com.yy.myuko.shared.data.video.local.DetailFirstFrame
import com.yy.myuko.shared.data.video.local.DetailFirstFrameSnapshots
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuConfigUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.rememberTaskRewardSlotVerdict
import com.yy.myuko.shared.presentation.membership.component.rememberCurrentMembership
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.screen.episode.component.rememberInstalledAppIcon
import com.yy.myuko.shared.presentation.screen.episode.layout.WatchAdVipBannerSlot
import com.yy.myuko.shared.presentation.screen.episode.layout.watchAdVipBannerSlot
import com.yy.myuko.shared.presentation.screen.episode.layout.watchAdVipRewardAvailable
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeTabCountMemory
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalRecommendationsCardsCarried
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalRecommendationsSkeletonCarried
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatform

internal val episodeAutoStartLogger = logger("EpisodeAutoStart")

private val episodeCastOverlayLogger = logger("CastAutoPlay")

@Composable
fun EpisodeScreen(
    videoId: String,
    initialEpisode: Int? = null,
    initialSource: String? = null,
    initialTitle: String? = null,
    initialTimestamp: Long? = null,
    initialPoster: String? = null,
    initialBangumiName: String? = null,
    initialReleaseDate: String? = null,
    initialVideoKind: String? = null,
    initialVideoTypeLabel: String? = null,
    initialRemembered: String? = null,
    onBack: () -> Unit = {},
    onSelect: (String) -> Unit = {},
    onProgress: (Long, String) -> Unit = { _, _ -> },
    onRetry: () -> Unit = {},
    onPlay: (String, String, Int?, String, String) -> Unit = { _, _, _, _, _ -> },
    onFavorite: (String, String, Boolean) -> Unit = { _, _, _ -> },
    onShare: (String, String) -> Unit = { _, _ -> },
) {
    val cardEntering = rememberEpisodeCardEntering(initialBangumiName)
    // Keyed by videoId, so switching videos starts with no selection.
    val selectedEpisodeState =
        rememberSaveable(
            videoId,
            stateSaver = episodeRestorePickSaver,
        ) { mutableStateOf<EpisodeSelection?>(null) }
    // Resolved once per video and given the restored selection, so saved state is an input to the
    // entry arguments.
    val entryArgs = remember(videoId) {
        resolveEpisodeEntryArgs(initialEpisode, initialSource, initialTitle, initialTimestamp, initialPoster, selectedEpisodeState.value)
    }
    // Read once on first composition, so the split decision holds even after the view model
    // becomes warm.
    val episodeEnterSplit = remember { shouldSplitEpisodeEnterFrames(!EpisodeViewModelWarmth.constructed, cardEntering) }

    val prewarmCost = remember { EpisodeEntryPrewarmCosts.latest }
    // Fixed at first composition from warmth, card entry and the last prewarm cost; later changes
    // do not re-decide deferral.
    val deferVmHeavy = remember { shouldDeferEpisodeVmCreation(!EpisodeViewModelWarmth.constructed, cardEntering, prewarmCost) }
    // Creation of the view model is handed to the content so it can be deferred.
    val vmFactory: @Composable () -> EpisodeViewModel = {
        koinViewModel<EpisodeViewModel> {
            // Koin resolves these positionally, so the order and the nulls in the third and fifth
            // slots must stay. An episode id that is not numeric is passed as null.
            parametersOf(
                videoId,
                entryArgs.episodeId.toIntOrNull(),
                null,
                entryArgs.source,
                null,
            )
        }
    }
    val launchPrefetch = remember {
        // A missing Koin or definition, or a throwing lookup, yields null and the screen runs
        // without the prefetch yield.
        runCatching { KoinPlatform.getKoin().getOrNull<StartPlayYield>() }.getOrNull()
    }
    // Whether the card is entering is sampled once. The enter is treated as settled from the
    // second frame on.
    val enterFrames = rememberEnterFramesPassed(running = remember { cardEntering?.invoke() == true })
    val enterFramesSettled = enterFrames >= 2
    val danmakuMirror = rememberEnterPlaceholderDanmakuEnabled(enterFramesSettled)
    val shownMark = remember { EnterPlaceholderShownMark() }
    val frame = remember(videoId) {
        DetailFirstFrameSnapshots.fromKoinOrNull()?.peekFirstFrame(videoId)
    }
    val recSnap = frame?.page?.episodes
    // Only track landings while the cached first frame still lacks its episode list.
    val landedVersion = if (recSnap == null) EnterFirstFrameLanded.version(videoId) else 0
    // Re-keyed on landedVersion so a landing re-reads the cached first frame; if that read is
    // empty, the frame pinned at first composition is kept. Version 0 always keeps it.
    val bridgePinned = remember(videoId, landedVersion) {
        if (landedVersion == 0) frame
        else DetailFirstFrameSnapshots.fromKoinOrNull()?.peekFirstFrame(videoId) ?: frame
    }
    val remembered = EpisodeSelectionMemoryHints.peekMemory(videoId)
    DisposableEffect(videoId) {
        episodeAutoStartLogger.i { "EpisodeScreen key $videoId" }
        onDispose { episodeAutoStartLogger.i { "EpisodeScreen dispose $videoId" } }
    }
    val enterEpisodeRowResult = remember(bridgePinned, remembered) {
        enterEpisodeRow(bridgePinned, initialTitle, initialSource, initialEpisode, remembered.noRemembered, remembered.history)
    }
    val bridgeDetailUi = remember(bridgePinned) {
        bridgePinned?.page?.detail?.toUiModel()
    }
    // An empty recommendation list becomes null, so the shell sees no bridge films instead of an
    // empty row.
    val enterRecommendedFilms = remember(videoId) {
        DetailRecommendationsMemo.fromKoinOrNull()?.let { memo ->
            memo.peekFirstFrame(memo.currentOwner(), videoId)
                ?.films
                ?.takeIf { it.isNotEmpty() }
        }
    }
    val navEnterTimeMark = rememberEpisodeEnterNavStart()
    CompositionLocalProvider(LocalEpisodeEnterNavStart provides navEnterTimeMark) {
        EpisodeShell(
            videoId = videoId,
            enterFrames = enterFrames,
            cardEntering = cardEntering,
            deferVmCreation = deferVmHeavy,
            viewModelFactory = vmFactory,
            prefetchYield = launchPrefetch,
            splitActive = episodeEnterSplit,
            prewarmCost = prewarmCost,
            shownMark = shownMark,
            bridgeDetailUi = bridgeDetailUi,
            initialVideoKind = initialVideoKind,
            initialVideoTypeLabel = initialVideoTypeLabel,
            runRecommendedHydrate = enterFramesSettled,
            bridgeRecommendedFilms = enterRecommendedFilms,
            firstFrame = bridgePinned,
            enterEpisodeRow = enterEpisodeRowResult,
            enterPlaceholderDanmakuEnabled = danmakuMirror,
            initialReleaseDate = initialReleaseDate,
            onBack = onBack,
            selectedEpisodeState = selectedEpisodeState,
            entryArgs = entryArgs,
            initialBangumiName = initialBangumiName,
            initialRemembered = initialRemembered,
            onSelect = onSelect,
            onProgress = onProgress,
            onFavorite = onFavorite,
            onPlay = onPlay,
            onRetry = onRetry,
            onShare = onShare,
        )
    }
}

/**
 * Pulls each load parameter out of the entry args in the order
 * rememberEpisodeViewModelAndDispatchLoad expects them.
 */
@Composable
private fun episodeViewModelFor(
    episodeId: String,
    args: EpisodeEntryArgs,
): EpisodeViewModel = rememberEpisodeViewModelAndDispatchLoad(
    episodeId,
    args.episodeNum,
    args.episodeName,
    args.playerCode,
    args.playPositionMs,
    args.quality
)

// Enter host: shows the placeholder until the view model has left its first detail load,
// then hands over to the real episode screen.
@Composable
private fun EpisodeEnterBlock(
    enterCount: Int,
    onClose: () -> Unit,
    deferEnter: Boolean,
    enterBackground: @Composable () -> Unit,
    playYield: StartPlayYield?,
    episodeId: String,
    prewarmedInstant: Boolean,
    prewarmCost: EpisodeEntryPrewarmCost?,
    shownPageOnPlaceholder: EnterPlaceholderShownMark,
    instantDetail: VideoDetailUiModel?,
    placeholderTitle: String,
    placeholderScore: String,
    bannerReservedOnEnter: Boolean,
    recommendations: List<*>?,
    firstFrame: DetailFirstFrame?,
    activeEpisodeRow: EnterEpisodeRow?,
    instantPrefilled: Boolean,
    coverUrl: String?,
    onEnterPlayer: () -> Unit,
    vmState: MutableState<EpisodeViewModel?>,
    entryArgs: EpisodeEntryArgs,
    videoId: String?,
    comment: String?,
    onCommentTabSelected: (String) -> Unit,
    onReviewTabSelected: (Long, String) -> Unit,
    onEpisodeChanged: (String, String, Boolean) -> Unit,
    onNavigateToEpisode: (String?, String?, Int?, String?, String?) -> Unit,
    onBack: () -> Unit,
    onLoadActorSeries: (String, String) -> Unit,
) {
    // enterCount of zero means this is the first entry, and any count of one or more marks a
    // re-entry.
    val hasEnteredBefore = enterCount >= 1
    // Ends the start-play yield when the enter placeholder is left.
    val onLeaveEnterPlace = remember(playYield, episodeId) {
        { endPlayYieldLeave(playYield, episodeId) }
    }
    // Remembered with no keys, so the host gets the same lambda on every recomposition. It needs
    // no keys because it reads only the view model passed in.
    val isPlaceholderDone = remember { { vm: EpisodeViewModel -> isNotDetailFirstLoading(vm) } }
    // The host takes its arguments by position, so the order of the two content lambdas and the
    // callbacks between them must match its parameter list.
    EpisodeEnterHost(
        onClose,
        deferEnter,
        enterBackground,
        hasEnteredBefore,
        { vm: EpisodeViewModel? ->
            EpisodePlaceholderContent(
                deferEnter = deferEnter,
                prewarmedInstant = prewarmedInstant,
                prewarmCost = prewarmCost,
                shownPageOnPlaceholder = shownPageOnPlaceholder,
                instantDetail = instantDetail,
                placeholderTitle = placeholderTitle,
                placeholderScore = placeholderScore,
                bannerReservedOnEnter = bannerReservedOnEnter,
                recommendations = recommendations,
                episodeId = episodeId,
                firstFrame = firstFrame,
                activeEpisodeRow = activeEpisodeRow,
                instantPrefilled = instantPrefilled,
                coverUrl = coverUrl,
                onEnterPlayer = onEnterPlayer,
                vm = vm,
            )
        },
        onLeaveEnterPlace,
        isPlaceholderDone,
        prewarmedInstant,
        { vm: EpisodeViewModel ->
            EpisodeNowPlayingContent(
                vmState = vmState,
                shownPageOnPlaceholder = shownPageOnPlaceholder,
                recommendations = recommendations,
                entryArgs = entryArgs,
                episodeId = episodeId,
                videoId = videoId,
                coverUrl = coverUrl,
                title = placeholderTitle,
                score = placeholderScore,
                comment = comment,
                onEnterPlayer = onEnterPlayer,
                onCommentTabSelected = onCommentTabSelected,
                onReviewTabSelected = onReviewTabSelected,
                onEpisodeChanged = onEpisodeChanged,
                onNavigateToEpisode = onNavigateToEpisode,
                onBack = onBack,
                onLoadActorSeries = onLoadActorSeries,
                vm = vm,
            )
        },
    )
}

@Composable
private fun EpisodePlaceholderContent(
    deferEnter: Boolean,
    prewarmedInstant: Boolean,
    prewarmCost: EpisodeEntryPrewarmCost?,
    shownPageOnPlaceholder: EnterPlaceholderShownMark,
    instantDetail: VideoDetailUiModel?,
    placeholderTitle: String,
    placeholderScore: String,
    bannerReservedOnEnter: Boolean,
    recommendations: List<*>?,
    episodeId: String,
    firstFrame: DetailFirstFrame?,
    activeEpisodeRow: EnterEpisodeRow?,
    instantPrefilled: Boolean,
    coverUrl: String?,
    onEnterPlayer: () -> Unit,
    vm: EpisodeViewModel?,
) {
    // -1 stands for "no prewarm cost recorded" when prewarmCost is null.
    LogEnterPlaceholderFirstFrame(
        deferEnter,
        prewarmedInstant,
        prewarmCost?.classPreloadCostMs ?: -1L,
    )
    // Logged only when entry was deferred but the view model is already available.
    if (deferEnter && vm != null) {
        LogEnterVmEarly()
    }
    // Set while the placeholder composes and never reset here. EpisodeNowPlayingContent reads it
    // later to decide whether the recommendations skeleton or cards were already on screen, so it
    // stays false if the placeholder never composed.
    shownPageOnPlaceholder.value = true
    // A blank instant title falls back to the placeholder title.
    val title = instantDetail?.title?.takeIf { it.isNotBlank() } ?: placeholderTitle
    // Unlike the title, a blank formatted score is kept. Only a null score falls back to the
    // placeholder score.
    val score = instantDetail?.formattedScore ?: placeholderScore
    // When deferEnter is true the view model is withheld from the banner staging, even if it
    // already exists, so the staged value rests only on bannerReservedOnEnter.
    EpisodeEnterPlaceholder(
        title = title,
        score = score,
        bannerReserved = rememberEnterPlaceholderBannerReservedStaged(
            if (deferEnter) null else vm,
            bannerReservedOnEnter,
        ),
        instantPrefilled = instantPrefilled,
        appIcon = rememberInstalledAppIcon(LocalContext.current),
        recommendationsLoading = recommendations == null,
        commentCountOverride = EpisodeTabCountMemory.comment(episodeId),
        reviewCountOverride = EpisodeTabCountMemory.review(episodeId),
        favoriteCountOverride = firstFrame?.likeCount,
        collectCountOverride = firstFrame?.favoriteCount,
        activeEpisodeRow = activeEpisodeRow,
        statusLabelOverride = enterSelectorStatusText(instantDetail, activeEpisodeRow),
        coverUrl = coverUrl,
        bannerReservedOnEnter = bannerReservedOnEnter,
        recommendations = recommendations,
        pageImplApplied = firstFrame?.page != null,
        onEnterPlayer = onEnterPlayer,
    )
}

/**
 * A null yield makes this a no-op. "leave" is the reason passed with the episode id.
 */
private fun endPlayYieldLeave(playYield: StartPlayYield?, episodeId: String) {
    playYield?.end(episodeId, "leave")
}

/**
 * The placeholder counts as done as soon as the current state is no longer in the first detail
 * load, whether that load succeeded or not.
 */
private fun isNotDetailFirstLoading(vm: EpisodeViewModel): Boolean = !vm.state.value.isDetailFirstLoading

@Composable
private fun EpisodeNowPlayingContent(
    vmState: MutableState<EpisodeViewModel?>,
    shownPageOnPlaceholder: EnterPlaceholderShownMark,
    recommendations: List<*>?,
    entryArgs: EpisodeEntryArgs,
    episodeId: String,
    videoId: String?,
    coverUrl: String?,
    title: String,
    score: String,
    comment: String?,
    onEnterPlayer: () -> Unit,
    onCommentTabSelected: (String) -> Unit,
    onReviewTabSelected: (Long, String) -> Unit,
    onEpisodeChanged: (String, String, Boolean) -> Unit,
    onNavigateToEpisode: (String?, String?, Int?, String?, String?) -> Unit,
    onBack: () -> Unit,
    onLoadActorSeries: (String, String) -> Unit,
    vm: EpisodeViewModel,
) {
    // Runs before the view model is published to vmState below.
    RecordEpisodeNowPlayingEffect(vm)
    // vm is published to the shared state after composition, and again only when a different view
    // model instance arrives.
    LaunchedEffect(vm) {
        vmState.value = vm
    }

    // Tells the recommendations section whether the placeholder already showed its skeleton or cards.
    CompositionLocalProvider(
        LocalRecommendationsSkeletonCarried provides (shownPageOnPlaceholder.value && recommendations == null),
        LocalRecommendationsCardsCarried provides (shownPageOnPlaceholder.value && recommendations != null)
    ) {
        EpisodeScreenWithArgs(
            entryArgs = entryArgs,
            episodeId = episodeId,
            videoId = videoId,
            coverUrl = coverUrl,
            title = title,
            score = score,
            comment = comment,
            onEnterPlayer = onEnterPlayer,
            onCommentTabSelected = onCommentTabSelected,
            onReviewTabSelected = onReviewTabSelected,
            onEpisodeChanged = onEpisodeChanged,
            onNavigateToEpisode = onNavigateToEpisode,
            onBack = onBack,
            onLoadActorSeries = onLoadActorSeries,
            vm = vm,
        )
    }
}

@Composable
private fun EpisodeScreenWithArgs(
    entryArgs: EpisodeEntryArgs,
    episodeId: String,
    videoId: String?,
    coverUrl: String?,
    title: String,
    score: String,
    comment: String?,
    onEnterPlayer: () -> Unit,
    onCommentTabSelected: (String) -> Unit,
    onReviewTabSelected: (Long, String) -> Unit,
    onEpisodeChanged: (String, String, Boolean) -> Unit,
    onNavigateToEpisode: (String?, String?, Int?, String?, String?) -> Unit,
    onBack: () -> Unit,
    onLoadActorSeries: (String, String) -> Unit,
    vm: EpisodeViewModel,
) {
    // All arguments are positional, and several adjacent ones are Strings or nullable Strings, so
    // a change in EpisodeScreenImpl's parameter order would compile but silently swap values.
    EpisodeScreenImpl(
        episodeId,
        entryArgs.episodeNum,
        entryArgs.episodeName,
        entryArgs.playerCode,
        entryArgs.playPositionMs,
        entryArgs.quality,
        videoId,
        coverUrl,
        title,
        score,
        comment,
        onEnterPlayer,
        onCommentTabSelected,
        onReviewTabSelected,
        onEpisodeChanged,
        onNavigateToEpisode,
        onBack,
        onLoadActorSeries,
        vm,
    )
}

// Whether the watch-ad VIP banner slot is shown, so the enter placeholder can reserve its space.
// Without a view model, the state and login state are resolved once from Koin.
@Composable
private fun rememberEnterPlaceholderBannerReserved(model: EpisodeViewModel?): Boolean {
  val state: EpisodeState =
    if (model != null) stateCollectAsStateWithLifecycle(model).value
    else
      remember {
        // Any Koin failure or missing runner counts as no rewarded ad being available.
        val runner = runCatching { KoinPlatform.getKoin().getOrNull<AdTaskRewardRunner>() }.getOrNull()
        EpisodeState.Idle(
          isRewardedAdAvailable = runner?.isRewardedAdAvailable() ?: false,
        )
      }
  val loginState: LoginState? =
    if (model != null) model.loginState.collectAsStateWithLifecycle().value
    else
      remember {
        // Null when the use case is not registered or its lookup throws.
        runCatching { KoinPlatform.getKoin().getOrNull<ObserveLoginStateUseCase>()?.current() }
          .getOrNull()
      }
  val networkMonitor = remember { KoinPlatform.getKoin().getOrNull<DownloadNetworkMonitor>() }
  // With no network monitor, the device counts as online, so being offline never hides the slot
  // here.
  val isOnline =
    networkMonitor
      ?.isOnline()
      ?.collectAsStateWithLifecycle()
      ?.value
      ?: true
  val bannerCache = remember { KoinPlatform.getKoin().getOrNull<WatchAdVipBannerDecisionCache>() }
  val membership = rememberCurrentMembership(true)
  val taskRewardVerdict = rememberTaskRewardSlotVerdict()
  val active = state as? EpisodeState.Active
  val watchAdVipTaskAvailable =
    watchAdVipRewardAvailable(
      isRewardedAdAvailable = state.isRewardedAdAvailable,
      taskRewardSlotOff = taskRewardVerdict.off,
    )
  // The `== true` checks make every non-Active state count as unsettled, not exhausted and not
  // failed.
  val quotaSettled = active?.vipAdQuotaSettled == true
  val adQuotaExhausted = active?.isVipAdQuotaExhausted == true
  val detailRemoved = state.isDetailRemoved
  val vipAdEntryVisible = active?.vipAdEntryVisible
  val cachedDecision =
    bannerCache?.get(watchAdVipBannerCacheKey(loginState, membership))
  val quotaLoadFailed = active?.vipAdQuotaLoadFailed == true
  return watchAdVipBannerSlot(
    watchAdVipTaskAvailable = watchAdVipTaskAvailable,
    quotaSettled = quotaSettled,
    adQuotaExhausted = adQuotaExhausted,
    detailRemoved = detailRemoved,
    membership = membership,
    isOnline = isOnline,
    vipAdEntryVisible = vipAdEntryVisible,
    cachedDecision = cachedDecision,
    quotaLoadFailed = quotaLoadFailed,
  ) != WatchAdVipBannerSlot.Hidden
}

/**
 * File-level, so one decision is shared by every placeholder in the process and outlives any
 * composition.
 */
private var lastEnterPlaceholderBannerReserved: Boolean? = null

// Reuses the last decision unless a transition asks for a fresh one or none is known yet.
@Composable
private fun rememberEnterPlaceholderBannerReservedStaged(
  model: EpisodeViewModel?,
  isDetailPlayTransition: Boolean,
): Boolean {
  val cached = lastEnterPlaceholderBannerReserved
  // The fresh calculation sits in a conditional branch, so its remembered state is dropped
  // whenever the branch is skipped.
  if (isDetailPlayTransition || cached == null) {
    val fresh = rememberEnterPlaceholderBannerReserved(model)
    // Written only after the composition commits, so an abandoned composition never replaces the
    // cached decision.
    SideEffect { lastEnterPlaceholderBannerReserved = fresh }
    return fresh
  }
  return cached
}

/**
 * Danmaku-enabled flag for the enter placeholder.
 *
 * Seeded from [lastKnownDanmakuEnabled] or the persisted mirror; while [isDetailPlayTransition]
 * holds, it follows the live [GetDanmakuConfigUseCase] value and writes it back to both.
 */
private var lastKnownDanmakuEnabled: Boolean? = null

@Composable
private fun rememberEnterPlaceholderDanmakuEnabled(
  isDetailPlayTransition: Boolean = true,
): Boolean {
  val mirror = remember {
    // Lazy, so the mirror and its Settings are built only when first read: for seeding without a
    // last-known value, or on a transition write.
    lazy {
      runCatching {
        KoinPlatform.getKoin().getOrNull<Settings.Factory>()?.let { DanmakuEnabledMirror(it) }
      }.getOrNull()
    }
  }
  val seeded =
    remember {
      val lastKnown = lastKnownDanmakuEnabled
      resolvePlaceholderDanmakuEnabled(
        lastKnown,
        if (lastKnown == null) mirror.value else null,
      )
    }
  // Without a transition the seed is final, and the config flow is never remembered or collected.
  if (!isDetailPlayTransition) return seeded

  val danmakuEnabledFlow: Flow<Boolean> = remember {
    KoinPlatform.getKoin().getOrNull<GetDanmakuConfigUseCase>()
      ?.invoke()
      ?.map { it.enabled }
      ?.distinctUntilChanged()
      ?.catch { }
      ?: emptyFlow()
  }
  // Starts from the seed, so the first frame shows the seeded value, not a default.
  val danmakuEnabled = danmakuEnabledFlow.collectAsStateWithLifecycle(initialValue = seeded)
  SideEffect {
    lastKnownDanmakuEnabled = danmakuEnabled.value
    mirror.value?.write(danmakuEnabled.value)
  }
  return danmakuEnabled.value
}

// True when the previously rendered mode and [renderedScreenMode] form a landscape fullscreen exit.
@Composable
fun rememberEnteredFromFullscreenExit(renderedScreenMode: ScreenMode): Boolean {
  val memo = remember { RenderedScreenModeMemo() }
  // Compares against the mode from the last committed composition, before the memo is updated.
  val enterForFullscreenExit = isLandscapeFullscreenExit(memo.mode, renderedScreenMode)
  SideEffect { memo.mode = renderedScreenMode }
  return enterForFullscreenExit
}

@Composable
private fun rememberEpisodeViewModelAndDispatchLoad(
    videoId: String,
    userAnimeId: Int?,
    playbackSeekSeconds: String?,
    playbackEpisodeId: String?,
    savedEpisodeCardSequence: Long?,
    savedThumbnailUrl: String?,
): EpisodeViewModel {
    val navStart = LocalEpisodeEnterNavStart.current
    // Keyed on navStart so the initializer captures the current mark. It only runs when
    // viewModel() has to create a new instance.
    val episodeViewModelInitializer: CreationExtras.() -> EpisodeViewModel = remember(navStart) {
        {
            val factoryStart = TimeSource.Monotonic.markNow()
            EpisodeViewModel().also {
                EpisodeViewModelWarmth.constructed = true
                episodePerfLogger.i {
                    // A nav mark older than episodePerfNavStartMaxAge is treated as stale, and the
                    // router's recent mark is used instead.
                    val sinceNavMs = perfSinceMs(
                        navStart?.takeIf { it.elapsedNow() <= episodePerfNavStartMaxAge }
                            ?: NavigationStartMarks.recentMark(EpisodeRouter::class),
                    )
                    "event=vm_created costMs=${factoryStart.elapsedNow().inWholeMilliseconds} " +
                        "sinceNavMs=$sinceNavMs"
                }
            }
        }
    }
    val viewModel: EpisodeViewModel = viewModel(initializer = episodeViewModelInitializer)
    val isLoaded = remember(viewModel) {
        { id: String ->
            isEpisodeRouteLoaded(viewModel.state.value, id, viewModel.dispatchedRouteLoadVideoId)
        }
    }
    // The keys cover every Load argument, so the lambda never dispatches stale route values.
    val dispatchLoad = remember(
        viewModel,
        navStart,
        userAnimeId,
        playbackSeekSeconds,
        playbackEpisodeId,
        savedEpisodeCardSequence,
        savedThumbnailUrl,
    ) {
        { id: String ->
            viewModel.dispatchedRouteLoadVideoId = id
            episodePerfLogger.i {
                "event=load_dispatch videoId=$id " +
                    "sinceNavMs=${
                        perfSinceMs(
                            navStart?.takeIf {
                                it.elapsedNow() <= episodePerfNavStartMaxAge
                            } ?: NavigationStartMarks.recentMark(EpisodeRouter::class),
                        )
                    }"
            }
            // The dispatched id is recorded before the action, so isLoaded already sees it before
            // state reflects the load.
            viewModel(
                EpisodeAction.Load(
                    id,
                    userAnimeId,
                    playbackSeekSeconds,
                    playbackEpisodeId,
                    savedEpisodeCardSequence,
                    savedThumbnailUrl,
                ),
            )
        }
    }
    DispatchEpisodeLoadOnFirstComposition(
        videoId = videoId,
        isLoaded = isLoaded,
        dispatchLoad = dispatchLoad,
    )
    return viewModel
}

/**
 * 退出保持进行中时继续按 `WideFull` 渲染；否则按请求模式调整视口比例后渲染。
 */
@Composable
fun rememberFullscreenExitRenderedMode(
    requestedScreenMode: ScreenMode,
    isExchangeSideSheetOpen: Boolean,
    isCompactWidth: Boolean,
): ScreenMode {
    val coordinator = remember { FullscreenExitHold() }
    val holdSequence = remember { mutableIntStateOf(0) }
    val activeSequence = coordinator.update(
        requestedMode = requestedScreenMode,
        isExchangeSideSheetOpen = isExchangeSideSheetOpen,
        isCompactWidth = isCompactWidth,
        completedSequence = holdSequence.intValue,
    )

    // A new sequence cancels the previous hold, so that hold never records completion. Writing
    // holdSequence feeds it back to update() as completedSequence.
    LaunchedEffect(activeSequence) {
        if (activeSequence != 0) {
            runFullscreenExitHold(activeSequence) {
                holdSequence.intValue = activeSequence
            }
        }
    }

    // A sequence of 0 means no exit hold is active.
    return if (activeSequence != 0) {
        ScreenMode.WideFull
    } else {
        requestedScreenMode.changeViewportRatio(isExchangeSideSheetOpen)
    }
}

/**
 * A null enabled value falls back to the mirror, and defaults to true when both are null.
 */
fun resolvePlaceholderDanmakuEnabled(
    enabled: Boolean?,
    mirror: DanmakuEnabledMirror?,
): Boolean = enabled ?: mirror?.read() ?: true

/**
 * If the coroutine is cancelled, onComplete is never called and the end event is logged with
 * by=early.
 */
internal suspend fun runFullscreenExitHold(sequence: Int, onComplete: () -> Unit) {
    episodePerfLogger.i { "event=fs_exit_hold_start seq=$sequence" }
    var finishedByFallback = false
    var startFrameNanos = 0L
    var lastFrameNanos = 0L
    var meaningfulFrames = 0
    try {
        // 至少等 3 帧，且首末帧间隔达到 80ms 后才结束保持。
        startFrameNanos = withFrameNanos { it }
        lastFrameNanos = startFrameNanos
        meaningfulFrames = 1
        while (true) {
            // The hold ends only when both limits are met. At 60 Hz frames are about 16.7 ms
            // apart, so 3 frames span only about 33 ms; 80 ms needs 5 intervals, which is 6
            // frames.
            if (meaningfulFrames >= 3 && lastFrameNanos - startFrameNanos >= 80_000_000L) {
                finishedByFallback = true
                onComplete()
                break
            }
            val frameNanos = withFrameNanos { it }
            lastFrameNanos = frameNanos
            meaningfulFrames += 1
        }
    } finally {
        episodePerfLogger.i {
            "event=fs_exit_hold_end seq=$sequence by=${if (finishedByFallback) "fallback" else "early"} " +
                "frames=$meaningfulFrames costMs=${(lastFrameNanos - startFrameNanos) / 1_000_000}"
        }
    }
}

fun shouldAutoStartPlayback(
    autoPlayEnabled: Boolean,
    playback: PlaybackState,
    autoStartBlocked: Boolean,
): Boolean = autoPlayEnabled &&
    playback is PlaybackState.Idle &&
    playback.selection != null &&
    !autoStartBlocked

/**
 * This is the fallback when neither the WideFull overlay nor the open WideNormal side sheet
 * applies, so only one exchange surface shows.
 */
internal fun shouldShowExchangeBottomSheet(
    isExchangeSheetVisible: Boolean,
    screenMode: ScreenMode,
    isExchangeSideSheetOpen: Boolean,
): Boolean = isExchangeSheetVisible &&
    !shouldShowLandscapeExchangeOverlay(isExchangeSheetVisible, screenMode) &&
    !shouldShowExchangeSideSheet(
        isExchangeSheetVisible = isExchangeSheetVisible,
        isExchangeSideSheetOpen = isExchangeSideSheetOpen,
        screenMode = screenMode,
    )

internal fun shouldShowLandscapeExchangeOverlay(
    isExchangeSheetVisible: Boolean,
    screenMode: ScreenMode,
): Boolean = isExchangeSheetVisible && screenMode == ScreenMode.WideFull

/**
 * 宽屏换源侧栏可见性：常规模式 + 侧栏开关打开时才显示。
 */
internal fun shouldShowExchangeSideSheet(
    isExchangeSheetVisible: Boolean,
    isExchangeSideSheetOpen: Boolean,
    screenMode: ScreenMode,
): Boolean = isExchangeSheetVisible &&
    isExchangeSideSheetOpen &&
    screenMode == ScreenMode.WideNormal
