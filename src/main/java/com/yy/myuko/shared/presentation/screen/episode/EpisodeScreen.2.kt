package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.shared.data.prefetch.StartPlayYield
import com.yy.myuko.shared.data.video.local.DetailFirstFrame
import com.yy.myuko.shared.presentation.screen.episode.component.rememberInstalledAppIcon
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeTabCountMemory
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalRecommendationsCardsCarried
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalRecommendationsSkeletonCarried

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
private fun isNotDetailFirstLoading(vm: EpisodeViewModel): Boolean = !isDetailFirstLoading(vm.state.value)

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
