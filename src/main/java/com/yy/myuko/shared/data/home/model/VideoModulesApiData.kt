package com.yy.myuko.shared.data.home.model

import kotlinx.serialization.Serializable

/** 某分类首页的视频模块列表（按服务端顺序）。 */
@Serializable
data class VideoModulesApiData(
    val list: List<VideoModuleInfo> = emptyList(),
)
