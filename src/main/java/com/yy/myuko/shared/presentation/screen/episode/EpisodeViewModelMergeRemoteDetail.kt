/*
 * Applies a remote detail result to an Active episode state whose detail was first drawn locally,
 * inside a FlowRedux ChangeableState. The action is checked against the current snapshot first,
 * and a stale result only logs a drop reason and returns noChange. A detail that came from a
 * snapshot is re-resolved whole through resolveSnapshotDetail. A local detail either takes the
 * failure path or is merged with the remote detail and marked Merged. When the remote side reports
 * nothing playable, adFreeIncentiveJob is cancelled and awaited before the state mutation is
 * built.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.video.DetailSnapshotPlayPolicy
import com.yy.myuko.shared.domain.video.error.isConfirmedNotFound
import com.yy.myuko.shared.presentation.screen.episode.mapper.mergeRemoteIntoLocal
import com.yy.myuko.shared.presentation.screen.episode.statemachine.autoPlayAfterRemoteMerge
import com.yy.myuko.shared.presentation.screen.episode.statemachine.isLocalDetailRemovedOnServer
import com.yy.myuko.shared.presentation.screen.episode.statemachine.resolveLocalDetailRemoteFailure
import com.yy.myuko.shared.presentation.screen.episode.statemachine.resolveSnapshotDetail
import kotlinx.coroutines.cancelAndJoin

/**
 * 合并远端详情：先校验 videoId/loadEpoch 以及当前详情是否为本地先画(LocalFirst)，不一致则丢弃。
 * 快照来源按快照播放策略解析远端结果；本地来源把远端详情合并进本地详情，远端失败时交由本地失败处理。
 * 远端确认已下架或无可用播放源时，先取消进行中的详情广告闸(adFreeIncentiveJob)。
 */
internal suspend fun EpisodeViewModel.mergeRemoteDetail(
    state: ChangeableState<EpisodeState.Active>,
    action: EpisodeAction.MergeRemoteDetail,
): ChangedState<EpisodeState> {
    val detailState = state.snapshot.videoDetail as? VideoDetailState.Success
    // A result is applied only if videoId and loadEpoch both still match and the detail is a
    // LocalFirst Success. For example, a result tagged epoch 3 that arrives after a reload moved
    // the snapshot to epoch 4 is dropped.
    if (
        state.snapshot.videoId != action.videoId ||
        detailState == null ||
        detailState.origin != DetailOrigin.LocalFirst ||
        state.snapshot.loadEpoch != action.loadEpoch
    ) {
        // Reasons are checked in priority order, so a result where both the video and the epoch
        // changed logs video_changed. The else branch covers a Success whose origin is not
        // LocalFirst.
        val reason = when {
            state.snapshot.videoId != action.videoId -> "video_changed"
            state.snapshot.loadEpoch != action.loadEpoch -> "epoch_changed"
            state.snapshot.videoDetail is VideoDetailState.Loading -> "detail_loading"
            // Any detail state that is neither Loading nor Success is reported by its class name.
            state.snapshot.videoDetail !is VideoDetailState.Success -> "detail_${state.snapshot.videoDetail::class.simpleName}"
            else -> "origin_${detailState?.origin}"
        }
        logger.i {
            "event=detail_merged videoId=${action.videoId} result=dropped reason=$reason remote=${if (action.remote.isRight()) "ok" else "failed"} loadEpoch=${action.loadEpoch} currentEpoch=${state.snapshot.loadEpoch} origin=${detailState?.origin} fromSnapshot=${detailState?.isFromSnapshot}"
        }
        return state.noChange()
    }
    // A snapshot-backed detail is not merged field by field; the whole detail is resolved again
    // from the remote result under the default play policy.
    if (detailState.isFromSnapshot) {
        val remoteDetail = action.remote.getOrNull()
        val remoteError = action.remote.leftOrNull()
        // Only an error flagged as confirmed not found counts as removal; any other failure is
        // logged as stale.
        val remoteConfirmedNotFound = remoteError?.isConfirmedNotFound == true
        if (
            remoteConfirmedNotFound ||
            remoteDetail != null && !remoteDetail.hasAvailablePlayers
        ) {
            logger.i { "远端详情确认无可用播放源或已下架,取消详情广告闸并清除待播放意图" }
            // cancelAndJoin suspends until the job has finished, and only then is the field
            // cleared; a null job is skipped.
            adFreeIncentiveJob?.cancelAndJoin()
            adFreeIncentiveJob = null
        }
        logger.i {
            "event=detail_merged source=snapshot videoId=${action.videoId} result=${when {
                remoteDetail != null -> "replaced"
                remoteConfirmedNotFound -> "removed"
                else -> "stale"
            }}${
                when (val remote = action.remote) {
                    is Either.Left -> " stale=${!remoteConfirmedNotFound} error=${remote.value::class.simpleName}"
                    is Either.Right -> ""
                }
            }"
        }
        val detailSnapshotPolicy = DetailSnapshotPlayPolicy.Default
        // The time is read once, so the policy decision and the logged snapshot age use the same
        // instant.
        val nowMs = currentTimeMillis()
        return state.mutate {
            val merged = resolveSnapshotDetail(action.remote, detailSnapshotPolicy, nowMs)
            // 快照被允许直接播放时记录快照年龄
            val mergedDetail = merged.videoDetail as? VideoDetailState.Success
            if (mergedDetail != null && mergedDetail.snapshotPlayAllowed) {
                // If snapshotSavedAtMs is null, the logged age falls back to 0.
                logger.i {
                    "event=detail_snapshot_play allowed=1 videoId=${action.videoId} ageMs=${nowMs - (mergedDetail.snapshotSavedAtMs ?: nowMs)}"
                }
            }
            merged
        }
    }

    // Captured before the merge so that the currently selected player code can be passed to
    // mergeRemoteIntoLocal.
    val activePcode = state.snapshot.activePlayerCode
    // A successful remote result never counts as removed; for an error, the decision comes from
    // the local detail together with that error.
    val removedOnServer = action.remote.leftOrNull()?.let { isLocalDetailRemovedOnServer(detailState, it) } == true
    if (removedOnServer) {
        logger.i { "本地先画页远端确认已下架(无已下载线路),取消详情广告闸并清除待播放意图" }
        adFreeIncentiveJob?.cancelAndJoin()
        adFreeIncentiveJob = null
    }
    logger.i {
        "event=detail_merged source=local videoId=${action.videoId} result=${
            when {
                action.remote.isRight() -> "merged"
                removedOnServer -> "removed"
                else -> "kept_local"
            }
        } fromSnapshot=false hasPlayers=${detailState.detail.hasAvailablePlayers}${
            when (val remote = action.remote) {
                is Either.Left -> " error=${remote.value::class.simpleName}"
                is Either.Right -> ""
            }
        }"
    }
    // On failure the state is resolved by resolveLocalDetailRemoteFailure; on success the merged
    // detail replaces the local one.
    return when (val remote = action.remote) {
        is Either.Left -> {
            val error = remote.value
            state.mutate {
                resolveLocalDetailRemoteFailure(error)
            }
        }
        is Either.Right -> {
            val remoteDetail = remote.value
            val mergedDetail = mergeRemoteIntoLocal(detailState.detail, remoteDetail, activePcode)
            // The empty check looks at the merged detail, not the raw remote detail.
            if (mergedDetail.availablePlayerCodes.isEmpty()) {
                logger.i { "远端详情确认无可用播放源,取消详情广告闸并清除待播放意图" }
                adFreeIncentiveJob?.cancelAndJoin()
                adFreeIncentiveJob = null
            }
            state.mutate {
                val mergedSuccess = VideoDetailState.Success(
                    mergedDetail,
                    DetailOrigin.Merged,
                )
                // The origin becomes Merged, so a repeated merge for this load fails the
                // LocalFirst check and is dropped. The remote error is cleared, auto-play is
                // derived again from pendingAutoPlay, and the catalog takes the merged player
                // codes.
                val mergedState = copy(
                    videoDetail = mergedSuccess,
                    remoteDetail = remoteDetail,
                    isAutoPlayEnabled = autoPlayAfterRemoteMerge(pendingAutoPlay),
                    playCatalog = playCatalog.withAvailablePlayerCodes(mergedDetail.availablePlayerCodes),
                    remoteDetailError = null,
                )
                // The gate is settled on the fully updated copy, so it sees the new detail and
                // catalog.
                mergedState.settleUnavailablePlaybackGate()
            }
        }
    }
}
