/*
 * Broadcasts favorite changes to every current collector of changes, with no replay for later
 * subscribers.
 */
package com.yy.myuko.shared.data.favorite

import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import com.yy.myuko.shared.domain.favorite.model.FavoriteChange
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** 进程内的收藏变更总线；无人收听时变更被丢弃。 */
class FavoriteSyncCoordinatorImpl : FavoriteSyncCoordinator {
    /**
     * With no collectors, tryEmit drops the change. With slow collectors, up to 64 changes are
     * buffered; after that, tryEmit fails and the change is lost.
     */
    private val flow = MutableSharedFlow<FavoriteChange>(extraBufferCapacity = 64)

    override val changes: SharedFlow<FavoriteChange> = flow.asSharedFlow()

    override fun notifyChange(change: FavoriteChange) {
        flow.tryEmit(change)
    }
}
