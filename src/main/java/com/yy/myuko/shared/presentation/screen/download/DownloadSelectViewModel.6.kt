package com.yy.myuko.shared.presentation.screen.download

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.download.IjkKernelAvailability
import com.yy.myuko.shared.domain.download.model.DownloadEpisode
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class DownloadSelectViewModel(
    private val videoId: Long,
    private val log: Logger,
) : AbsMviViewModel<DownloadSelectState, DownloadSelectAction, DownloadSelectEffect>(), KoinComponent {

    private var failureSeeded = false

    private val notifiedFailedEpisodes = mutableSetOf<Int>()

    private suspend fun loadEpisodes(playerCode: String) {
        when (val result = getDownloadEpisodesUseCase(videoId, playerCode)) {
            is Either.Right -> {
                val data = result.value
                updateState {
                    copy(
                        isLoading = false,
                        hasError = false,
                        videoTitle = data.videoTitle.ifBlank { videoTitle },
                        episodes = data.episodes,
                        playSourceEpisodeCounts = playSourceEpisodeCounts + (playerCode to data.episodes.size),
                        // 仅保留仍存在于新集列表中的已选集号
                        selectedEpisodeNumbers = selectedEpisodeNumbers
                            .filter { selected -> data.episodes.any { it.episodeNumber == selected } }
                            .toSet(),
                        episodeQualities = emptyMap(),
                    )
                }
            }
            is Either.Left -> {
                val error = result.value
                poseEffect(DownloadSelectEffect.ShowMessage(error.message))
                updateState {
                    copy(
                        isLoading = false,
                        hasError = true,
                    )
                }
            }
        }
    }

    /** 非当前线路逐个拉集链补齐集数 badge(失败静默)。 */
    private suspend fun loadOtherSourceEpisodeCounts(
        sources: List<VerticalPlaySourcePanelItem>,
        activePlayerCode: String,
    ) {
        // Sources are fetched one after another, and a failed source leaves its earlier count
        // unchanged.
        sources
            .filterNot { it.playerCode == activePlayerCode }
            .forEach { source ->
                getDownloadEpisodesUseCase(videoId, source.playerCode).onRight { data ->
                    updateState {
                        copy(
                            playSourceEpisodeCounts = playSourceEpisodeCounts +
                                (source.playerCode to data.episodes.size),
                        )
                    }
                }
            }
    }

    /**
     * 失败提示:按集号去重(notifiedFailedEpisodes),已不再失败的集号移出;
     * 首次喂入只标记不提示,避免对既往失败集合补弹。
     */
    private fun notifyNewFailures(entries: List<CachedEpisodeEntry>) {
        val failedEpisodeNumbers = entries.filter { it.status == CacheStatus.FAILED }
            .map { it.episodeNum }
        // Drop episodes that are no longer failed, so a later failure of the same episode is
        // reported again.
        notifiedFailedEpisodes.retainAll(failedEpisodeNumbers.toSet())
        // The first feed only records the current failures without showing anything, so failures
        // that existed before the screen opened never raise a message.
        if (!failureSeeded) {
            notifiedFailedEpisodes.addAll(failedEpisodeNumbers)
            failureSeeded = true
            return
        }
        entries.filter { it.status == CacheStatus.FAILED }.forEach { entry ->
            if (notifiedFailedEpisodes.add(entry.episodeNum)) {
                poseEffect(
                    DownloadSelectEffect.ShowMessage(
                        routeAwareTip(downloadFailureToastText(entry.errorMessage)),
                    ),
                )
            }
        }
    }

    private fun observeBenefits() {
        val repository = benefitRepository ?: return
        backgroundScope.launch { observeBenefitUpdates(repository, scope = this) }
    }

    /**
     * 观察原生 IJK 内核可用性;确认不可用时打开下载闸门。
     * 可用或查询失败时维持默认状态。
     */
    private fun observeIjkKernelAvailability() {
        backgroundScope.launch {
            // Lookup errors are swallowed here, so a failed query counts as unknown rather than
            // unavailable.
            val available = runCatching {
                this@DownloadSelectViewModel.getKoin()
                    .scopeRegistry.rootScope
                    .getOrNull<IjkKernelAvailability>()
                    ?.isAvailable()
            }.getOrNull()
            // Only a definite false closes the gate. A null result from a missing binding or a
            // thrown lookup error, and true, leave the default state.
            if (available == false) {
                log.i { "ijk_kernel_unavailable download_gate=on" }
                updateState { copy(ijkKernelAvailable = false) }
            }
        }
    }

    /** 为当前线路打开画质 sheet,并在后台拉取画质列表。 */
    private fun openQualitySheet(
        snapshot: List<DownloadEpisode>,
        mode: DownloadSubmissionMode,
    ) {
        val current = state.value
        val playerCode = current.selectedSourceCode ?: return
        // ijk 内核不可用的线路拒绝开 sheet
        if (rejectIjkBlockedSource(current)) return
        val name = current.playSources.find { it.playerCode == playerCode }?.title.orEmpty()
        updateState {
            copy(
                qualitySheet = QualitySheetState(
                    episodes = snapshot,
                    mode = mode,
                    playerCode = playerCode,
                    sourceName = name,
                    isOpen = true,
                ),
            )
        }
        // The sheet is shown first, and the qualities fill in once the fetch returns.
        backgroundScope.launch { fetchQualitiesInto() }
    }

}
