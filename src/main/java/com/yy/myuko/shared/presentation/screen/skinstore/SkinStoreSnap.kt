package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.business.skins.data.models.SkinsConfig
import kotlinx.serialization.Serializable

/**
 * 皮肤商店快照：可序列化的皮肤列表。
 */
@Serializable
data class SkinStoreSnap(
    val skins: List<SkinsConfig> = emptyList(),
)
