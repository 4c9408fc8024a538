/*
 * Runs one attempt to load the first favorites page for the Me screen preview, returning false on
 * failure and true on success; a successful page is applied to UI state, the snapshot and the
 * preview gate only when the login state still equals the one captured at the start.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.presentation.common.CacheFirstFrameSource
import com.yy.myuko.shared.presentation.screen.merecords.meRecordsDisplayTotal
import kotlin.jvm.internal.Ref

/**
 * 收藏预览请求尝试：应用当前会话第一页。
 *
 * @return true=成功，false=失败；取消作为协程异常向调度层传播，不在此处返回。
 */
internal suspend fun loadRecentFavoritesAttempt(
    attempts: Ref.IntRef,
    model: MeViewModel,
    loginAtStart: LoginState,
    previewGateGeneration: Long,
): Boolean {
    // The caller-owned counter is incremented first, so the log shows the attempt number; the
    // first call logs attempt=1.
    attempts.element++
    return model.getFavoriteListUseCase.firstPageAndCache(pageSize = model.previewCount).fold(
        { error ->
            model.logger.w {
                "[favorite-preview] load failed attempt=${attempts.element} errorType=${error::class.simpleName}"
            }
            false
        },
        { result ->
            if (model.authRepository.loginState.value == loginAtStart) {
                model.reportFavoritesNetworkFrame(CacheFirstFrameSource.Network)
                model.unfavoritedVideoIds.clear()
                // The new page is cut to previewCount and merged by id into the existing previews;
                // upstreamHasMore is true when pageInfo.pages exceeds 1, for example with 3 pages.
                model.updateState { current ->
                    current.copy(
                        recentFavorites = mergeById(current.recentFavorites, result.items.take(model.previewCount)) { it.id },
                        favoritesLoad = MeSectionLoad.Loaded,
                        favoritesTotal = meRecordsDisplayTotal(
                            result.pageInfo,
                            upstreamHasMore = result.pageInfo.pages > 1,
                            loadedCount = result.items.size,
                        ),
                    )
                }
                model.saveFavoritesSnapshot(RawResponseCache.ownerKeyOf(loginAtStart))
                model.favoritePreviewGate.markFetched(RawResponseCache.ownerKeyOf(loginAtStart), previewGateGeneration)
            }
            true
        },
    )
}
