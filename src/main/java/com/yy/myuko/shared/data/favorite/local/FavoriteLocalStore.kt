/*
 * Keeps per-account favorite state in a Settings namespace keyed "owner:videoId", so accounts
 * never share entries.
 */
package com.yy.myuko.shared.data.favorite.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.favorite.FavoriteLocalCache
import com.yy.myuko.shared.domain.favorite.model.FavoriteStatus

/** 按账号记在 Settings 里的收藏状态：值为 favoriteId，未收藏存空串。 */
class FavoriteLocalStore(
    factory: Settings.Factory,
    private val ownerKey: () -> String,
) : FavoriteLocalCache {
    private val settings = factory.create("favorite_local")

    /**
     * A stored empty string reads as not favorited, while a missing key returns null, meaning
     * unknown.
     */
    override fun get(videoId: String): FavoriteStatus? =
        settings.getStringOrNull(key(videoId))?.let { FavoriteStatus(isFavorited = it.isNotEmpty(), favoriteId = it) }

    /**
     * An empty favoriteId on a favorited status is stored as the videoId so that it cannot read
     * back as not favorited.
     */
    override fun put(videoId: String, status: FavoriteStatus) {
        settings.putString(key(videoId), if (status.isFavorited) status.favoriteId.ifEmpty { videoId } else "")
    }

    private fun key(videoId: String) = "${ownerKey()}:$videoId"
}
