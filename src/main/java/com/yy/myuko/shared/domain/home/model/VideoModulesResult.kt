package com.yy.myuko.shared.domain.home.model

/**
 * Home 页面模块聚合结果
 *
 * @param modules 模块列表
 * @param isCacheFallback 是否为缓存降级数据
 */
data class VideoModulesResult(
    val modules: List<VideoModule>,
    val isCacheFallback: Boolean = false
)
