/*
 * Starts the first-page load of the film list. The snapshot is copied with page 1; a cached page
 * may then be applied through a mutate, and otherwise the model's loadVideos fetches using that
 * reset copy.
 */
package com.yy.myuko.shared.presentation.screen.film

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.search.model.AllVideosResult

/**
 * 首拉：页码重置为第一页；非下拉刷新且当前查询尚未解析时先读缓存首页，
 * 命中则回填（查询已变则保持原状态），否则发起首拉。
 */
internal class FirstPageLoad(private val model: AllFilmViewModel) {
  suspend operator fun invoke(
    state: ChangeableState<AllFilmState>,
  ): ChangedState<AllFilmState> {
    // resetState is only a local copy, so the live state keeps its page index until a mutate
    // writes it.
    val resetState = state.snapshot.copy(
      pageIndex = 1,
    )
    if (!resetState.isPullToRefresh && !resetState.hasResolvedCurrentListQuery) {
      model.cachedFirstPage(resetState)?.let { hit ->
        return state.mutate { applyFirstPage(resetState, hit, this) }
      }
    }
    // This path is reached on a cache miss, on pull to refresh, and when the query is already
    // resolved.
    return model.loadVideos(state, resetState, isLoadMore = false)
  }

  private fun applyFirstPage(
    resetState: AllFilmState,
    hit: AllVideosResult,
    state: AllFilmState,
  ): AllFilmState {
    // 查询在读缓存期间已变化时丢弃缓存结果
    if (state.listQueryIdentity() != resetState.listQueryIdentity()) return state
    // isLoading stays true while the cached page is shown, and isShowingListCache marks the
    // list as coming from cache.
    return state.copy(
      isPullToRefresh = false,
      isLoading = true,
      allVideosResult = hit,
      pageIndex = 1,
      isLoadMoreFailed = false,
      hasResolvedCurrentListQuery = true,
      isShowingListCache = true,
    )
  }
}
