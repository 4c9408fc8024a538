/*
 * Synchronous per-video store of favorite status, read and written without suspending.
 */
package com.yy.myuko.shared.domain.favorite

import com.yy.myuko.shared.domain.favorite.model.FavoriteStatus

/** 当前账号下各视频最近一次已知的收藏状态，供详情页首帧使用。 */
interface FavoriteLocalCache {
    fun get(videoId: String): FavoriteStatus?

    fun put(videoId: String, status: FavoriteStatus)
}
