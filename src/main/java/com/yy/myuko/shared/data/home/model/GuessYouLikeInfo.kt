/*
 * Serializable guess-you-like section holding a title, its videos and a hasMore flag; pageinfo
 * falls back to PageInfoApi() when the input omits it.
 */
package com.yy.myuko.shared.data.home.model

import com.yy.myuko.business.base.data.PageInfoApi
import kotlinx.serialization.Serializable

@Serializable
data class GuessYouLikeInfo(
    val title: String,
    val videos: List<GuessYouLikeVideoApiItem>,
    val hasMore: Boolean,
    val pageinfo: PageInfoApi = PageInfoApi(),
)
