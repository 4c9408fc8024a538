package com.yy.myuko.shared.domain.home.model

import com.yy.myuko.shared.domain.banner.model.BannersResult

/**
 * Category Content Data
 * 聚合后的分类内容（Banner + 多模块）
 *
 * @param categoryId 分类 ID
 * @param banners Banner 列表
 * @param videoModules 视频模块列表
 * @param isCacheFallback 是否为缓存降级数据
 */
data class CategoryContentData(
    val categoryId: String,
    val banners: BannersResult,
    val videoModules: List<VideoModule> = emptyList(),
    val isCacheFallback: Boolean = false
)
