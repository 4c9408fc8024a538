/*
 * Decides whether a SilentRefresh action starts a refresh, using a first-resume flag kept in
 * FavoriteListViewModel and the current state. After the first call sets the flag, later calls
 * must pass the state guards. When the data is not marked stale, they must also pass a soft-TTL
 * check keyed by koinAccountOwner() before isSilentRefreshing is set.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.data.cache.SoftTtlRefreshGate
import com.yy.myuko.shared.presentation.common.koinAccountOwner

/**
 * 收藏页静默刷新：进入时置 isSilentRefreshing=true。
 * 跳过条件：已登出 / 已在任一类加载或刷新 / 删除中 / 编辑态；
 * 数据未过期且 soft-TTL 未到期时同样跳过。
 */
internal class SilentRefreshReducer(
    private val viewModel: FavoriteListViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<FavoriteListState>,
        action: FavoriteListAction.SilentRefresh,
    ): ChangedState<FavoriteListState> {
        // 首次触发仅记录，不刷新
        if (!viewModel.hasReceivedFirstResume) {
            viewModel.hasReceivedFirstResume = true
            return state.noChange()
        }
        val snapshot = state.snapshot
        // Including isSilentRefreshing here means a repeated action cannot start a second refresh
        // while one is already running.
        if (
            snapshot.isLoggedOut ||
            snapshot.isLoading ||
            snapshot.isPullToRefresh ||
            snapshot.isLoadingMore ||
            snapshot.isBatchDeleting ||
            snapshot.isEditing ||
            snapshot.isSilentRefreshing
        ) return state.noChange()
        // 非 stale 时由 soft TTL 决定是否跳过
        if (!snapshot.isStale &&
            SoftTtlRefreshGate.favorite.shouldSkip(koinAccountOwner())
        ) {
            viewModel.log.d { "favorite silent_refresh skipped soft_ttl" }
            return state.noChange()
        }
        // Only the flag changes here, and items stay as they are until the refresh result is
        // applied.
        return state.mutate {
            copy(
                isSilentRefreshing = true,
            )
        }
    }
}
