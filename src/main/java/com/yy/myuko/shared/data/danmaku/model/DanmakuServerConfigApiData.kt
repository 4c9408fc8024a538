/*
 * Server danmaku settings decoded from JSON, where every field has a default so absent keys give
 * empty lists or a null fold.
 */
package com.yy.myuko.shared.data.danmaku.model

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuServerConfigApiData(
    val skins: List<DanmakuSkinApiItem> = emptyList(),
    val filters: List<String> = emptyList(),
    val fold: DanmakuFoldApiData? = null,
)
