package com.yy.myuko.feature.danmaku.interaction

import androidx.compose.ui.geometry.Offset

import com.yy.myuko.feature.danmaku.api.DanmakuInfo

/**
 * 一次命中弹幕的点击结果。
 *
 * - [clickOffset]：点击位置（Px）
 * - [danmakuHeightPx]：被命中弹幕高度（Px），参与菜单气泡定位
 * - [danmakuLeftPx]：被命中弹幕左侧 x（Px）
 * - [danmakuWidthPx]：被命中弹幕宽度（Px）
 */
data class DanmakuTap(
    val danmaku: DanmakuInfo,
    val clickOffset: Offset,
    val danmakuHeightPx: Float,
    val danmakuLeftPx: Float,
    val danmakuWidthPx: Float,
)
