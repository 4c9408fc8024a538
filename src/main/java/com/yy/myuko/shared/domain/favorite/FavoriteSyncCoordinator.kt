/*
 * Contract for publishing favorite changes and exposing them as a flow that collectors can
 * observe.
 */
package com.yy.myuko.shared.domain.favorite

import com.yy.myuko.shared.domain.favorite.model.FavoriteChange
import kotlinx.coroutines.flow.Flow

/** 收藏变更的广播：任一处收藏 / 取消收藏后通知各列表同步。 */
interface FavoriteSyncCoordinator {
    val changes: Flow<FavoriteChange>

    fun notifyChange(change: FavoriteChange)
}
