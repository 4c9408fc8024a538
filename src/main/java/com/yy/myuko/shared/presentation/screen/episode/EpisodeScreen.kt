package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.prefetch.StartPlayYield
import com.yy.myuko.shared.data.video.local.DetailFirstFrameSnapshots
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModel
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatform

private var lastKnownDanmakuEnabled: Boolean? = null
private var lastEnterPlaceholderBannerReserved: Boolean? = null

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
