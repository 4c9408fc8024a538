/*
 * Drives the detail screen for one video's downloaded episodes as an MVI view model. Each action
 * class maps to a handler registered in init. Handlers change the single state through updateState
 * and send one-off effects through poseEffect. Loading calls the injected load use case, converts
 * each DownloadedEpisode into a UI row and merges the rows into the current list by partId. Each
 * successful load, and each fully successful delete, writes the state into a per-video snapshot.
 * When a seed id is given, the first state comes from that snapshot, so rows can show before
 * LoadData finishes.
 */
package com.yy.myuko.shared.presentation.screen.download

import arrow.core.Either

import com.yy.myuko.core.io.FileSize
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.business.videodownload.incompleteMissingMs
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.cache.SnapshotSeedTrace
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.cache.model.DownloadedEpisode
import com.yy.myuko.shared.domain.cache.model.isIncompleteCache
import com.yy.myuko.shared.domain.cache.usecase.DeleteDownloadedEpisodesUseCase
import com.yy.myuko.shared.domain.cache.usecase.LoadDownloadedEpisodeDetailsUseCase
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchStatus

import kotlin.time.TimeSource

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * A null seedVideoId skips the snapshot read and starts from the default state; detailSnapshot is
 * released in onCleared, so this view model holds it for its whole lifetime.
 */
internal class DownloadedEpisodeDetailViewModel(
    private val seedVideoId: Long? = null,
    private val detailSnapshot: AccountSnapshot<DownloadedEpisodeDetailSnapshot> =
        AccountSnapshot("downloadedEpisodeDetail", DownloadedEpisodeDetailSnapshot.serializer()),
) : AbsMviViewModel<DownloadedEpisodeDetailState, Any?, DownloadedEpisodeDetailEffect>(), KoinComponent {

    /**
     * Limits the incomplete-playback message to once per view model instance, even when LoadData
     * runs many times.
     */
    private var incompletePlaybackTipShown = false
    private val loadDownloadedEpisodeDetailsUseCase: LoadDownloadedEpisodeDetailsUseCase by inject()
    private val deleteDownloadedEpisodesUseCase: DeleteDownloadedEpisodesUseCase by inject()

    // 有 seed 时先尝试用快照作为首屏状态，并记录读取耗时
    override val initialState: DownloadedEpisodeDetailState = seedVideoId
        ?.let { id ->
            val mark = TimeSource.Monotonic.markNow()
            // Looks the snapshot up by the seed id as a string, the same key form saveSnapshot
            // writes with.
            val snapshot = detailSnapshot.peek(id.toString())
            // The hit flag and the lookup time are recorded whether or not the snapshot is then
            // used.
            SnapshotSeedTrace.record(
                "downloadedEpisodeDetail",
                snapshot != null,
                mark.elapsedNow().inWholeMilliseconds,
            )
            // A snapshot whose stored videoId differs from the seed is discarded, falling back to
            // the default state.
            snapshot?.takeIf { it.videoId == id }?.toInitialState()
        }
        ?: DownloadedEpisodeDetailState()

    init {
        actionHandlers[DownloadedEpisodeDetailAction.LoadData::class] =
            { action: DownloadedEpisodeDetailAction.LoadData ->
                loadData(action.videoId)
            }

        // A resume position is taken only when the matching row's watch status is InProgress; any
        // other status, or an unknown partId, gives a null resumePositionMs.
        actionHandlers[DownloadedEpisodeDetailAction.PlayEpisode::class] =
            { action: DownloadedEpisodeDetailAction.PlayEpisode ->
                val progress = state.value.episodes
                    .find { it.partId == action.partId }
                    ?.watchStatus as? EpisodeWatchStatus.InProgress
                poseEffect(
                    DownloadedEpisodeDetailEffect.NavigateToPlayer(
                        partId = action.partId,
                        videoId = action.videoId,
                        episodeNum = action.episodeNum,
                        playerCode = action.playerCode,
                        quality = action.quality,
                        resumePositionMs = progress?.positionMs,
                    )
                )
            }

        // Entering and leaving edit mode both clear the selection, so stale ids never carry over
        // between sessions.
        actionHandlers[DownloadedEpisodeDetailAction.EnterEditMode::class] =
            { _: DownloadedEpisodeDetailAction.EnterEditMode ->
                updateState {
                    copy(
                        isEditing = true,
                        selectedEpisodeIds = emptySet(),
                    )
                }
            }

        actionHandlers[DownloadedEpisodeDetailAction.ExitEditMode::class] =
            { _: DownloadedEpisodeDetailAction.ExitEditMode ->
                updateState {
                    copy(
                        isEditing = false,
                        selectedEpisodeIds = emptySet(),
                    )
                }
            }

        // Removes the partId if present and adds it otherwise; being a set, the selection never
        // holds duplicates.
        actionHandlers[DownloadedEpisodeDetailAction.ToggleEpisodeSelection::class] =
            { action: DownloadedEpisodeDetailAction.ToggleEpisodeSelection ->
                updateState {
                    copy(
                        selectedEpisodeIds = if (selectedEpisodeIds.contains(action.partId)) {
                            selectedEpisodeIds - action.partId
                        } else {
                            selectedEpisodeIds + action.partId
                        },
                    )
                }
            }

        // When isAllSelected is true the selection empties; otherwise every current row's partId
        // is selected, replacing any partial selection.
        actionHandlers[DownloadedEpisodeDetailAction.ToggleSelectAll::class] =
            { _: DownloadedEpisodeDetailAction.ToggleSelectAll ->
                updateState {
                    copy(
                        selectedEpisodeIds = if (isAllSelected) {
                            emptySet()
                        } else {
                            episodes.map { it.partId }.toSet()
                        },
                    )
                }
            }

        actionHandlers[DownloadedEpisodeDetailAction.RequestDelete::class] =
            { _: DownloadedEpisodeDetailAction.RequestDelete ->
                poseEffect(DownloadedEpisodeDetailEffect.ShowDeleteConfirmDialog)
            }

        actionHandlers[DownloadedEpisodeDetailAction.ConfirmDelete::class] =
            confirmDelete@{ _: DownloadedEpisodeDetailAction.ConfirmDelete ->
                val idsToDelete = state.value.selectedEpisodeIds
                // With nothing selected, no row is hidden and the use case is not called.
                if (idsToDelete.isEmpty()) return@confirmDelete

                // 乐观更新：立即从列表移除并退出编辑模式
                val removedEpisodes = state.value.episodes.filter { it.partId in idsToDelete }
                // removedEpisodes is captured before this update so that failed rows can be
                // restored from it afterwards.
                updateState {
                    copy(
                        episodes = episodes.filter { it.partId !in idsToDelete },
                        isEditing = false,
                        selectedEpisodeIds = emptySet(),
                        isDeleting = true,
                    )
                }

                // Suspends until the use case returns; meanwhile the rows are already hidden and
                // isDeleting marks the pending call.
                val deleteResult = deleteDownloadedEpisodesUseCase(idsToDelete)
                updateState { copy(isDeleting = false) }

                // saveSnapshot runs only on full success, so a partial failure leaves the stored
                // snapshot as it was before this delete.
                if (deleteResult.failedPartIds.isEmpty()) {
                    // 全部删除成功，更新快照
                    saveSnapshot()
                } else {
                    // 部分删除失败，将失败的剧集恢复到列表
                    val failedEpisodes = removedEpisodes.filter { it.partId in deleteResult.failedPartIds }
                    updateState {
                        // Restored rows are appended and the list is re-sorted by episodeNum; for
                        // example, remaining 1, 3 plus failed 2 becomes 1, 2, 3. The message is
                        // built from the failed count.
                        copy(episodes = (episodes + failedEpisodes).sortedBy { it.episodeNum })
                    }

                    poseEffect(
                        DownloadedEpisodeDetailEffect.ShowMessage(
                            CacheDeleteCopy.deleteFailedMessage(deleteResult.failedPartIds.size)
                        )
                    )
                }
            }

        actionHandlers[DownloadedEpisodeDetailAction.NavigateToDownloadSelect::class] =
            { _: DownloadedEpisodeDetailAction.NavigateToDownloadSelect ->
                poseEffect(DownloadedEpisodeDetailEffect.NavigateToDownloadSelect)
            }
    }

    private suspend fun loadData(videoId: Long) {
        // Right carries the video data; Left carries an error whose message is shown to the user.
        val result = loadDownloadedEpisodeDetailsUseCase(videoId)

        when (result) {
            is Either.Right -> {
                val data = result.value
                // Every row gets the video's cover URL, or an empty string when it is null.
                val newList = data.episodes.map { it.toUi(data.coverUrl) }
                updateState {
                    copy(
                        videoId = data.videoId,
                        videoTitle = data.videoTitle,
                        coverUrl = data.coverUrl,
                        // 与当前列表按 partId 合并
                        episodes = mergeById(episodes, newList) { ui -> ui.partId },
                        isLoading = false,
                    )
                }
                // The snapshot is written from the merged state after updateState, so it includes
                // the rows kept by the merge.
                saveSnapshot()
                // The tip checks the merged list, not only newList, so incomplete rows already on
                // screen also trigger it.
                if (!incompletePlaybackTipShown &&
                    state.value.episodes.any { it.isIncomplete }
                ) {
                    incompletePlaybackTipShown = true
                    poseEffect(
                        DownloadedEpisodeDetailEffect.ShowMessage(
                            "部分已缓存剧集存在片段缺失，播放时将自动跳过"
                        )
                    )
                }
            }
            is Either.Left -> {
                // On failure the existing rows stay; only the loading flag is cleared.
                updateState { copy(isLoading = false) }

                poseEffect(
                    DownloadedEpisodeDetailEffect.ShowMessage(result.value.message)
                )
            }
        }
    }

    private fun saveSnapshot() {
        val state = state.value
        // Writes nothing while videoId is 0L.
        if (state.videoId == 0L) return
        val key = state.videoId.toString()
        // An empty list clears the stored entry, because update returns null, instead of saving an
        // empty snapshot; otherwise the whole state is submitted.
        if (state.episodes.isEmpty()) detailSnapshot.update(key) { null } else detailSnapshot.submit(
            key,
            DownloadedEpisodeDetailSnapshot.of(state),
        )
    }

    private fun DownloadedEpisode.toUi(coverUrl: String?): DownloadedEpisodeUi {
        // isIncompleteCache sets the flag and decides whether the two incomplete text fields are
        // filled; complete rows get empty strings.
        val incomplete = cache.isIncompleteCache
        return DownloadedEpisodeUi(
            partId = cache.partId,
            videoId = cache.videoId,
            episodeNum = cache.episodeNum,
            episodeName = formatCachedEpisodeName(cache.episodeName, cache.episodeNum),
            quality = cache.quality.code,
            qualityLabel = cache.quality.label,
            playerCode = cache.playerCode,
            fileSizeText = with(FileSize) { cache.downloadedBytes.bytes }.toString(),
            watchStatus = watchStatus,
            coverUrl = coverUrl.orEmpty(),
            isIncomplete = incomplete,
            incompleteText = if (incomplete) "部分缺失" else "",
            incompleteDurationText = if (incomplete) incompleteDurationSubText(cache.errorMessage) else "",
        )
    }

    /**
     * Releases the snapshot before the base class runs its own cleanup.
     */
    override fun onCleared() {
        detailSnapshot.release()
        super.onCleared()
    }
}

// Missing milliseconds rounded up to whole minutes, at least one minute.
internal fun incompleteDurationSubText(str: String?): String {
    // A null from incompleteMissingMs yields an empty string, so no duration text is shown.
    val missingMs = incompleteMissingMs(str)
    // Worked example: 60001 ms gives (60001 + 59999) / 60000 = 2 minutes, 1 ms gives 1, and 0 ms
    // computes 0, which coerceAtLeast raises to 1.
    return if (missingMs != null) "约" + ((missingMs + 60000 - 1) / 60000).coerceAtLeast(1L) + "分钟" else ""
}
