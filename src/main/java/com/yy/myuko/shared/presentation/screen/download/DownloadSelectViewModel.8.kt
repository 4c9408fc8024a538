package com.yy.myuko.shared.presentation.screen.download

import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.download.model.BatchDownloadEpisode
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.DownloadQualityOption
import com.yy.myuko.shared.domain.download.model.DownloadSubmissionKind
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import java.util.concurrent.CancellationException
import org.koin.core.component.KoinComponent

class DownloadSelectViewModel(
    private val videoId: Long,
) : AbsMviViewModel<DownloadSelectState, DownloadSelectAction, DownloadSelectEffect>(),
    KoinComponent {
    private val log: Logger = Logger.withTag("DownloadSelectViewModel")

    override val initialState: DownloadSelectState = DownloadSelectState(videoId = videoId)

    // 提交失败时把各集状态恢复到提交前，并清除对应的待下载标记。
    private fun restoreSubmissionState(statuses: Map<Int, EpisodeDownloadStatus>) {
        // Each saved status is applied in turn onto the current map. The same episodes are then
        // removed from pendingDownloads, and isSubmitting is cleared.
        updateState { state ->
            state.copy(
                isSubmitting = false,
                episodeDownloadStatuses = statuses.entries.fold(state.episodeDownloadStatuses) { acc, (episodeNumber, status) ->
                    restoreDownloadStatus(
                        currentStatuses = acc,
                        episodeNumber = episodeNumber,
                        status = status,
                    )
                },
                pendingDownloads = state.pendingDownloads - statuses.keys,
            )
        }
    }

    // 异步批量提交失败后恢复多选模式，并把这些分集重新加入已选集合。
    private fun restoreAsyncBatchFailureState(
        statuses: Map<Int, EpisodeDownloadStatus>,
        state: DownloadSelectState,
    ): DownloadSelectState =
        state.copy(
            isMultiSelect = true,
            selectedEpisodeNumbers = state.selectedEpisodeNumbers + statuses.keys,
        )

    // 逐个分片尝试免费重试，任一分片成功即返回 true，全部失败时返回 false。
    private suspend fun retryFailedPartsWithoutCharge(
        episodeNumber: Int,
        partIds: List<Long>,
    ): Boolean {
        partIds.forEach { partId ->
            val retried = try {
                getBatchDownloadControl().retryClaimedBatchPart(partId)
            } catch (throwable: CancellationException) {
                // Rethrow cancellation so the calling coroutine actually stops; otherwise the
                // generic catch below would log it as a failed retry and go on to the next part.
                throw throwable
            } catch (throwable: Exception) {
                log.w {
                    "failed_cell_click episode=$episodeNumber partId=$partId retry without charge failed " +
                        "error=$throwable"
                }
                // Only skips this part. The loop continues with the next part ID after a failed
                // call.
                return@forEach
            }
            if (retried) {
                log.i {
                    "failed_cell_click episode=$episodeNumber partId=$partId " +
                        "branch=retry_without_charge"
                }
                // This non-local return leaves the whole function, so parts after the first
                // successful retry are not attempted.
                return true
            }
        }
        // Also reached when partIds is empty.
        return false
    }

    // 按当前线路数量调整提示文案。
    private fun routeAwareTip(message: String): String =
        adaptRouteTipToRouteCount(
            message = message,
            routeCount = state.value.playSources.size,
        )

    // 复用播放侧的画质选择规则，返回默认画质的 code。
    private fun selectDefaultQualityCode(
        options: List<DownloadQualityOption>,
        preferredQuality: VideoQuality,
    ): String? {
        // These mapped options keep the same order as options, so the helper's index also points
        // into options.
        val resolvedOptions = options.map { option ->
            ResolvedQualityOption(
                quality = option.quality,
                url = "",
            )
        }
        val selectedIndex = getQualitySelectionHelper().selectQualityIndex(
            options = resolvedOptions,
            preferredQuality = preferredQuality,
            null,
        )
        // Returns null when the index is out of range, which includes the case where options is
        // empty.
        return resolvedOptions.getOrNull(selectedIndex)?.quality?.code
    }

    private suspend fun submitDownloadOrder(
        state: QualitySheetState,
        selectedQuality: VideoQuality,
        episodeStatuses: Map<Int, EpisodeDownloadStatus>,
    ) {
        // Stop before building the request when space is insufficient. No state has been changed
        // at this point.
        if (!ensureSpaceForSelection(state, selectedQuality, episodeStatuses)) return
        val request = BatchDownloadRequest(
            videoId = videoId,
            playerCode = state.playerCode,
            playerName = state.playerName,
            quality = selectedQuality,
            // 逐集带上选集列表中的名称。
            episodes = state.episodes.map { episode ->
                BatchDownloadEpisode(
                    episodeNumber = episode.episodeNumber,
                    episodeName = episode.name,
                )
            },
            submissionKind = if (state.submissionMode == DownloadSubmissionMode.Single) {
                // Only Single mode maps to SINGLE; every other mode is sent as BATCH.
                DownloadSubmissionKind.SINGLE
            } else {
                DownloadSubmissionKind.BATCH
            },
        )
        getBatchDownloadStarter().start(request)
            .onRight { receipt ->
                applyBatchStartReceipt(
                    state = state,
                    receipt = receipt,
                    episodeStatuses = episodeStatuses,
                )
            }
            .onLeft { error ->
                restoreSubmissionState(episodeStatuses)
                handleDownloadError(error)
            }
    }

    private fun toggleCurrentPageSelection() {
        val currentState = state.value
        // Selection changes only apply in multi-select mode.
        if (!currentState.isMultiSelect) return
        if (rejectIjkBlockedSource(currentState) || !ensureDownloadAccess(currentState)) return
        val currentPageEpisodeNumbers = currentState.visibleEpisodes.map { episode ->
            episode.episodeNumber
        }
        updateState { state ->
            state.copy(
                selectedEpisodeNumbers = updateSelectedEpisodes(
                    selectedEpisodeNumbers = state.selectedEpisodeNumbers,
                    episodeNumbers = currentPageEpisodeNumbers,
                    selectableEpisodeNumbers = state.selectableEpisodeNumbers,
                    shouldSelect = !state.isCurrentPageFullySelected,
                    maxSelectionCount = state.maxSelectionCount,
                ),
            )
        }
    }

    private fun toggleEpisodeSelection(episodeNumber: Int) {
        val currentState = state.value
        if (!currentState.isMultiSelect) return
        if (rejectIjkBlockedSource(currentState) || !ensureDownloadAccess(currentState)) return
        if (episodeNumber !in currentState.selectableEpisodeNumbers) {
            poseEffect(DownloadSelectEffect.ShowMessage(unavailableEpisodeMessage(currentState, episodeNumber)))
            return
        }
        val shouldSelect = episodeNumber !in currentState.selectedEpisodeNumbers
        // Adding beyond maxSelectionCount is silently ignored, but deselecting is always allowed.
        // For example, with a max of 50 and 50 selected, tapping an unselected episode does
        // nothing.
        if (
            shouldSelect &&
            currentState.selectedEpisodeNumbers.size >= currentState.maxSelectionCount
        ) {
            return
        }
        updateState { state ->
            state.copy(
                selectedEpisodeNumbers = updateSelectedEpisodes(
                    selectedEpisodeNumbers = state.selectedEpisodeNumbers,
                    episodeNumbers = listOf(episodeNumber),
                    selectableEpisodeNumbers = state.selectableEpisodeNumbers,
                    shouldSelect = shouldSelect,
                    maxSelectionCount = state.maxSelectionCount,
                ),
            )
        }
    }

    private fun updateSelectionRange(fromEpisode: Int, toEpisode: Int, selected: Boolean) {
        val currentState = state.value
        if (!currentState.isMultiSelect) return
        if (rejectIjkBlockedSource(currentState) || !ensureDownloadAccess(currentState)) return
        val episodeNumbers = currentState.visibleEpisodes.map { it.episodeNumber }
        val startIndex = episodeNumbers.indexOf(fromEpisode)
        val endIndex = episodeNumbers.indexOf(toEpisode)
        // Ignore the request if either endpoint is not on the visible page.
        if (startIndex < 0 || endIndex < 0) return
        val rangeEpisodeNumbers = if (startIndex <= endIndex) {
            episodeNumbers.subList(startIndex, endIndex + 1)
        } else {
            // The range is inclusive and runs from fromEpisode toward toEpisode. For example, with
            // visible episodes [1,2,3,4,5], going from 4 to 2 gives [4,3,2].
            episodeNumbers.subList(endIndex, startIndex + 1).asReversed()
        }
        updateState { state ->
            state.copy(
                selectedEpisodeNumbers = updateSelectedEpisodes(
                    selectedEpisodeNumbers = state.selectedEpisodeNumbers,
                    episodeNumbers = rangeEpisodeNumbers,
                    selectableEpisodeNumbers = state.selectableEpisodeNumbers,
                    shouldSelect = selected,
                    maxSelectionCount = state.maxSelectionCount,
                ),
            )
        }
    }
}
