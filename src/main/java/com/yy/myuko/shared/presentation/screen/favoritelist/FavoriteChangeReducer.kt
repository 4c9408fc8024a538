/*
 * Updates the favorite list state and the view model's shared set of unfavorited ids from one
 * favorite change. Unfavoriting drops every item that covers the video, removes those items from
 * the selection and lowers the page total.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.favorite.model.FavoriteChange

/**
 * 变化驱动删除：FavoriteChange(videoId, isFavorited=false) → 从列表移除该视频的所有分P。
 *
 * 静默刷新期间取消收藏的记入 [FavoriteListViewModel.unfavoritedDuringSilentRefresh]；
 * 重新收藏时从该集合移除。
 */
internal class FavoriteChangeReducer(
    private val viewModel: FavoriteListViewModel,
) {
    operator fun invoke(
        state: ChangeableState<FavoriteListState>,
        change: FavoriteChange,
    ): ChangedState<FavoriteListState> {
        if (change.isFavorited) {
            // 重新收藏：移出集合，列表不变
            viewModel.unfavoritedDuringSilentRefresh.remove(change.videoId)
            return state.noChange()
        }
        // 取消收藏：静默刷新期间先记入集合
        if (state.snapshot.isSilentRefreshing) {
            viewModel.unfavoritedDuringSilentRefresh.add(change.videoId)
        }
        // 找出该视频在列表中的所有项
        val removedIds = state.snapshot.items
            .filter { item -> item.coversVideo(change.videoId) }
            .map { item -> item.id }
            .toSet()
        // Nothing is mutated when no loaded item covers the video, so the selection and the total
        // stay as they are.
        if (removedIds.isEmpty()) return state.noChange()
        return state.mutate {
            copy(
                items = items.filter { item -> item.id !in removedIds },
                selectedIds = selectedIds - removedIds,
                pageInfo = pageInfo?.copy(
                    total = (pageInfo.total - removedIds.size).coerceAtLeast(0),
                ),
            )
        }
    }
}
