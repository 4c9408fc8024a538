package com.yy.myuko.feature.danmaku.interaction

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

import com.yy.myuko.feature.danmaku.api.DanmakuInfo

/**
 * 弹幕交互菜单的单个菜单项描述。
 *
 * @property key     语义键
 * @property label   可选的标签
 * @property order   菜单项排序值
 * @property onClick 点击回调，接收调用方注入的 [DanmakuMenuActions] 及命中的 [DanmakuInfo]
 */
@Immutable
data class DanmakuMenuItem(
    val key: String,
    val icon: ImageVector,
    val contentDescription: String,
    val label: String? = null,
    val enabled: Boolean = true,
    val order: Int,
    val effect: (@Composable BoxScope.() -> Unit)? = null,
    val onClick: (actions: DanmakuMenuActions, danmaku: DanmakuInfo) -> Unit,
)
