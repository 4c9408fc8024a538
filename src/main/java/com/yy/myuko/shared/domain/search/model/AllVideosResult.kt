package com.yy.myuko.shared.domain.search.model

import com.yy.myuko.business.base.domain.PageInfo

/** 一页搜索结果。 */
data class AllVideosResult(
    val videos: List<Video>,
    val pageInfo: PageInfo,
)
