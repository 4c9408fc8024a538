package com.yy.myuko.shared.domain.video.model

/**
 * 模块：Video Domain
 * 功能：播放源选择的数据契约，供展示使用，不依赖平台框架。
 * 核心逻辑：记录源编码、展示名称与本地源标记；可选携带 preload 值。
 */
data class PlayerEntry(
    val code: String,
    val name: String,
    val isLocalOnly: Boolean = false,
    val preload: Int? = null
)
