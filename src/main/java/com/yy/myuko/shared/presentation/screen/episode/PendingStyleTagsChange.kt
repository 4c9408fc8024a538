/*
 * Turns a pending style-tag detail into UI tags and merges them into a loaded video detail. The
 * pending item is cleared either way, and the state is left unchanged when nothing is pending.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModel

/** 解析待处理的样式标签，合入详情并清掉待解析项。 */
internal suspend fun EpisodeViewModel.pendingStyleTagsChange(
    state: ChangeableState<EpisodeState.Active>,
): ChangedState<EpisodeState> {
    val pendingStyleTags = state.snapshot.pendingStyleTagDetail
    if (pendingStyleTags == null) return state.noChange()
    val mergedTags = resolveVideoStyleTagsUseCase(pendingStyleTags).toUiModel().tags
    val successVideoDetail = state.snapshot.videoDetail as? VideoDetailState.Success
    // If the detail is not Success, the resolved tags are discarded but the pending item is still
    // cleared. As a result, the tags are not merged later when the detail loads.
    if (successVideoDetail == null) {
        return state.mutate { copy(pendingStyleTagDetail = null) }
    }
    // Only the tags of the Success detail are replaced. All other detail fields are copied
    // unchanged.
    return state.mutate {
        copy(
            videoDetail =
                successVideoDetail.copy(
                    detail =
                        successVideoDetail.detail.copy(tags = mergedTags)
                ),
            pendingStyleTagDetail = null,
        )
    }
}
