/*
 * Creates the initial-load reducer. It first asks the list use case for a cached result. Without a
 * cache it fetches page 1 over the network path. With a cache it renders that result directly as
 * the first frame.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.common.CacheFirstFrameSource

// 有缓存时直接用缓存出首帧，否则拉取第一页
internal fun FavoriteListViewModel.loadFavoritesReducer(): suspend ChangeableState<FavoriteListState>.() -> ChangedState<FavoriteListState> = {
    val cached = getFavoriteListUseCase.cached()
    if (cached == null) {
        // fetchData gets this state handle, and its returned ChangedState becomes the reducer's
        // result.
        fetchData(this, page = 1, isRefresh = false)
    } else {
        // The cache source is reported before the state is filled in as page 1, loaded and
        // initialized.
        firstFrameReporter.report(CacheFirstFrameSource.Cache)
        mutate {
            copy(
                items = cached.items,
                pageInfo = cached.pageInfo,
                page = 1,
                isLoading = false,
                isLoaded = true,
                error = null,
                isInitialized = true,
            )
        }
    }
}
