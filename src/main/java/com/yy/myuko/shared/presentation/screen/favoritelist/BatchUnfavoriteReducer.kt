/*
 * Builds the reducer that removes every selected favorite in one batch. It reads the current
 * snapshot, keeps the items whose id is selected, and passes their ids and target ids to the batch
 * use case. Both lists are deduplicated, so two selected items sharing one targetId send two ids
 * but one targetId. The outcome then drives a message effect and a state update.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.favorite.error.toFriendlyMessage

// MVI Reducer：批量取消当前选中的收藏，结果通过 effect 提示。
internal fun FavoriteListViewModel.batchUnfavoriteReducer(): suspend ChangeableState<FavoriteListState>.() -> ChangedState<FavoriteListState> = {
    val s = snapshot
    val targets = s.items.filter { it.id in s.selectedIds }
    val targetIds = targets.map { it.targetId }.distinct()
    val ids = targets.map { it.id }.distinct()
    when (val result = batchUnfavoriteUseCase(ids, targetIds)) {
        is Either.Right -> {
            // On success the message is posted first, then selection is cleared, isDeleted is set,
            // editing ends and the confirm dialog closes.
            poseEffect(FavoriteListEffect.ShowMessage("已从当前列表移除"))
            mutate {
                copy(
                    selectedIds = emptySet(),
                    isDeleted = true,
                    isEditing = false,
                    showBatchDeleteConfirm = false,
                )
            }
        }
        is Either.Left -> {
            // The failure is turned into user-facing text by toFriendlyMessage before being shown.
            poseEffect(FavoriteListEffect.ShowMessage(result.value.toFriendlyMessage()))
            // 失败保留列表，只关闭确认弹窗，让用户可重试
            mutate { copy(showBatchDeleteConfirm = false) }
        }
    }
}
