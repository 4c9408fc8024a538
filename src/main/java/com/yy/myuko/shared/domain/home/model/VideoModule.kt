package com.yy.myuko.shared.domain.home.model

/**
 * Video Module Domain Model
 *
 * 表示首页上的一个视频模块。
 */
data class VideoModule(
    val id: String,
    val name: String,
    val source: VideoModuleSource,
    val cover: VideoModuleCover,
    val layout: VideoModuleLayout,
    val displayCount: Int,
    val displayRows: Int,
    val returnLimit: Int,
    val builtin: Boolean,
    val displayFields: VideoModuleDisplayFields,
    /** 模块标题下的板块分类 Tab */
    val boardTabs: List<String>,
    val videos: List<HomeVideo>
)
