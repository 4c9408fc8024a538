package com.yy.myuko.shared.domain.favorite.model

/** 该收藏项是否覆盖视频 [videoId]：收藏的就是它，或它是收藏系列中的一季。 */
fun FavoriteItem.coversVideo(videoId: String): Boolean =
    targetId == videoId || series?.seasons?.any { it.videoId == videoId } == true
