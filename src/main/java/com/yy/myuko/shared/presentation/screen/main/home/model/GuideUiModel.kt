package com.yy.myuko.shared.presentation.screen.main.home.model

import androidx.compose.runtime.Immutable

/** 首页引导入口配置;[type] 保留服务端原值。 */
@Immutable
data class GuideUiModel(
    val id: Int,
    val title: String,
    val content: String,
    val url: String,
    val type: Int,
)
