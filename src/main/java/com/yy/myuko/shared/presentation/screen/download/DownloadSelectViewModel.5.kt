package com.yy.myuko.shared.presentation.screen.download

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.download.model.DownloadEpisode
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class DownloadSelectViewModel(
    private val videoId: Long,
) : AbsMviViewModel<DownloadSelectState, DownloadSelectAction, DownloadSelectEffect>(),
    KoinComponent {

    private val log = Logger.withTag("VIEWMODEL")

    /**
     * Volatile so a map assigned on another thread is seen by the tap handler, which reads it once
     * per tap.
     */
    @Volatile
    private var failedEntriesByEpisode: Map<Int, List<CachedEpisodeEntry>> = emptyMap()
    /**
     * Holds episode numbers with a retry precheck in flight. A number is added on a failed-cell
     * tap and removed only when FailedRetryPrechecked for that episode is handled.
     */
    private val precheckingFailedEpisodes = mutableSetOf<Int>()

    private fun handleFailedEpisodeClick(
        state: DownloadSelectState,
        episode: DownloadEpisode,
    ) {
        val episodeNumber = episode.episodeNumber
        val sourceCode = state.selectedSourceCode
        // Prefer an entry from the selected source, fall back to an entry from any source.
        val entries = failedEntriesByEpisode[episodeNumber].orEmpty()
        val sameSourceEntries = entries.filter { it.playerCode == sourceCode }
        val targetEntry = sameSourceEntries.firstOrNull() ?: entries.firstOrNull()
        // precheckingFailedEpisodes debounces rapid taps so at most one gate check per episode
        // is outstanding at a time.
        if (!precheckingFailedEpisodes.add(episodeNumber)) {
            log.i { "failed_cell_click episode=$episodeNumber source=${sourceCode.orEmpty()} branch=precheck_in_flight" }
            return
        }

        // The episode is already in the in-flight set before this coroutine starts, so a second
        // tap during the check returns early.
        backgroundScope.launch {
            runFailedEpisodeClick(
                sameSourceEntries = sameSourceEntries,
                episodeNumber = episodeNumber,
                sourceCode = sourceCode,
                episode = episode,
                targetEntry = targetEntry,
            )
        }
    }

    private fun handleFailedRetryPrechecked(action: DownloadSelectAction.FailedRetryPrechecked) {
        val episodeNumber = action.episode.episodeNumber
        // Removed before any early return, so a blocked, stale or finished precheck always lets
        // the next tap on this episode run a new check.
        precheckingFailedEpisodes.remove(episodeNumber)
        // A gate with a tip blocks the retry; the tip is shown instead.
        val storageBlockReason = action.gate.tipMessage
        if (storageBlockReason != null) {
            // Only INVALID_URL_TIP is logged as an invalid URL. Every other gate with a tip is
            // logged as storage full.
            val branch = if (action.gate == FailedDownloadRetryGate.INVALID_URL_TIP) {
                "invalid_url_tip"
            } else {
                "storage_full_tip"
            }
            log.i { "failed_cell_click episode=$episodeNumber source=${action.sourceCode.orEmpty()} branch=$branch" }
            poseEffect(DownloadSelectEffect.ShowMessage(routeAwareTip(storageBlockReason)))
            return
        }
        // The precheck already retried the episode itself, so no confirm flow follows.
        if (action.retriedWithoutCharge) return
        val currentState = state.value
        // Re-check the state, which may have changed while the precheck ran.
        if (
            currentState.isSubmittingDownload ||
            currentState.selectedSourceCode != action.sourceCode ||
            currentState.qualitySheet != null ||
            currentState.failedRetryConfirmEpisode != null ||
            currentState.getEpisodeStatus(episodeNumber) != EpisodeDownloadStatus.Failed
        ) {
            return
        }

        continueFailedEpisodeRetry(
            state = currentState,
            episode = action.episode,
            failedOnSourceCount = action.failedOnSourceCount,
        )
    }

    private fun handleRequestBatchDownload() {
        val currentState = state.value
        if (currentState.isSubmittingDownload) return
        if (rejectIjkBlockedSource(currentState)) return
        if (!ensureDownloadAccess(currentState)) return
        val selectedEpisodes = currentState.selectedEpisodes
        if (selectedEpisodes.isEmpty()) return
        // A size mismatch means some selected numbers no longer resolve to downloadable episodes.
        // The selection is narrowed to the ones that remain and the user is asked to confirm again
        // rather than getting a partial batch. For example, 5 selected numbers with 3 resolving
        // leaves a selection of 3.
        if (selectedEpisodes.size != currentState.selectedEpisodeNumbers.size) {
            updateState {
                copy(
                    selectedEpisodeNumbers = selectedEpisodes.mapTo(mutableSetOf()) { it.episodeNumber },
                )
            }
            poseEffect(DownloadSelectEffect.ShowMessage("部分剧集已不可下载，请重新确认"))
            return
        }
        openQualitySheet(
            episodes = selectedEpisodes,
            submissionMode = DownloadSubmissionMode.Batch,
        )
    }

    private fun handleRequestDownload(episodeNumber: Int) {
        val currentState = state.value
        if (currentState.isSubmittingDownload) return
        // Only starting a new download is blocked for ijk sources.
        if (
            currentState.getEpisodeStatus(episodeNumber) == EpisodeDownloadStatus.None &&
            rejectIjkBlockedSource(currentState)
        ) {
            return
        }
        if (!ensureDownloadAccess(currentState)) return
        val displayEpisode = currentState.displayEpisodes.firstOrNull { it.episodeNumber == episodeNumber }
            ?: return
        // Unavailable or rejected episodes get an explanatory message whatever their download
        // status.
        if (!displayEpisode.sourceAvailable || displayEpisode.rejectionReason != null) {
            poseEffect(DownloadSelectEffect.ShowMessage(unavailableEpisodeMessage(currentState, episodeNumber)))
            return
        }
        val episode = currentState.episodes.firstOrNull { it.episodeNumber == episodeNumber }
            ?: return
        when (currentState.getEpisodeStatus(episodeNumber)) {
            EpisodeDownloadStatus.None -> openQualitySheet(
                episodes = listOf(episode),
                submissionMode = DownloadSubmissionMode.Single,
            )

            EpisodeDownloadStatus.Waiting -> poseEffect(DownloadSelectEffect.ShowMessage("该剧集正在等待下载"))
            EpisodeDownloadStatus.Paused -> poseEffect(DownloadSelectEffect.ShowMessage("该剧集已暂停，请前往缓存列表恢复"))
            is EpisodeDownloadStatus.Downloading -> poseEffect(DownloadSelectEffect.ShowMessage("该剧集正在下载"))
            EpisodeDownloadStatus.Failed -> handleFailedEpisodeClick(
                state = currentState,
                episode = episode,
            )

            EpisodeDownloadStatus.Incomplete -> updateState {
                copy(focusedEpisodeNumber = episodeNumber)
            }

            EpisodeDownloadStatus.Downloaded -> poseEffect(
                DownloadSelectEffect.NavigateToEpisode(episodeNumber),
            )
        }
    }

    private fun loadData() {
        backgroundScope.launch {
            if (state.value.isLoggedIn) {
                refreshQuotaAndCacheList(this)
            }

            val getVideoDetailUseCase = getLoadVideoDetailWithPlayersUseCase()
            val loadResult = getVideoDetailUseCase.loadResolved(videoId.toString())

            when (loadResult) {
                is Either.Left -> {
                    // If the detail load fails but a source is already selected, episodes still
                    // load for it. Only with no source does the screen show a load failure.
                    val resolvedDefaultCode = state.value.selectedSourceCode.orEmpty()
                    if (resolvedDefaultCode.isNotEmpty()) {
                        loadEpisodes(resolvedDefaultCode)
                    } else {
                        updateState { copy(isLoading = false, loadFailed = true) }
                    }
                }

                is Either.Right -> {
                    val videoDetail = loadResult.value
                    val items = videoDetail.players.map { player ->
                        VerticalPlaySourcePanelItem(
                            code = player.code,
                            name = player.name,
                        )
                    }
                    // An existing selection wins over the default, so reloading keeps the user's
                    // chosen source.
                    val preferredSourceCode =
                        state.value.selectedSourceCode ?: videoDetail.defaultPlayerCode
                    updateState {
                        copy(
                            videoTitle = videoDetail.title,
                            sourcePanelItems = items,
                            selectedSourceCode = preferredSourceCode,
                        )
                    }
                    // With no source, loading ends without marking a failure and without loading
                    // episodes.
                    if (preferredSourceCode == null) {
                        updateState { copy(isLoading = false) }
                    } else {
                        loadEpisodes(preferredSourceCode)
                        // Counts are loaded for the other sources, with preferredSourceCode passed
                        // in.
                        loadOtherSourceEpisodeCounts(items, preferredSourceCode)
                    }
                }
            }
        }
    }

}
