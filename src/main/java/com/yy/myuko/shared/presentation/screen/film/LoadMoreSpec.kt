/*
 * Handles a load-more action by setting state flags only and fetches nothing itself. It reads one
 * snapshot for all of its checks and then writes through a single mutate.
 */
package com.yy.myuko.shared.presentation.screen.film

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * [AllFilmAction.LoadMore]：当前查询已解析且不在加载中时才标记 [AllFilmState.isLoadingMore]，
 * 否则原样跳过；已到最后一页也跳过。
 */
internal class LoadMoreSpec {
  suspend operator fun invoke(
    state: ChangeableState<AllFilmState>,
    more: AllFilmAction.LoadMore,
  ): ChangedState<AllFilmState> {
    val snapshot = state.snapshot
    val canLoadMore = snapshot.hasResolvedCurrentListQuery &&
      !snapshot.isLoading && !snapshot.isLoadingMore
    if (!canLoadMore) return state.noChange()
    // A missing result or page info counts as one page, so page 1 never loads more. With 3 pages,
    // pageIndex 3 stops here and pageIndex 2 proceeds.
    val totalPages = snapshot.allVideosResult?.pageInfo?.pages ?: 1
    if (snapshot.pageIndex >= totalPages) return state.noChange()
    return state.mutate { withLoadMoreFlag(this) }
  }

  /**
   * Clearing loadMoreFailed means a retry after a failed page starts from a clean flag.
   */
  private fun withLoadMoreFlag(state: AllFilmState): AllFilmState = state.copy(
    isLoadingMore = true,
    isLoadMoreFailed = false,
  )
}
