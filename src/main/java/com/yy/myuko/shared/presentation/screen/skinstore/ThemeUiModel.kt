package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.runtime.Stable

import com.yy.myuko.business.skins.data.models.SkinsConfig

/**
 * 列表里一个主题分组的 UI 模型：标题、封面，以及这套主题下所有 skins（[skins]）。
 */
@Stable
data class ThemeUiModel(
    val id: String,
    val name: String,
    val coverUrl: String,
    private val isDefault: Boolean,
    val isCurrent: Boolean,
    val skins: List<SkinsConfig>,
)
