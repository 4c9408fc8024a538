package com.yy.myuko.shared.data.danmaku.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 服务端下发的一款弹幕皮肤。各字段保留原始 JSON 形状，由 mapper 逐字段宽容映射
 * （形状不对只丢该项，id / name 不对丢整款）。
 */
@Serializable
data class DanmakuSkinApiItem(
    val id: JsonElement? = null,
    val name: JsonElement? = null,
    val previewUrl: JsonElement? = null,
    val gradientStartColor: JsonElement? = null,
    val gradientEndColor: JsonElement? = null,
    val strokeColor: JsonElement? = null,
    val textColor: JsonElement? = null,
    val bubble: JsonElement? = null,
    val avatarUrl: JsonElement? = null,
    val benefitKey: JsonElement? = null,
    val effect: JsonElement? = null,
    val kind: JsonElement? = null,
)

/** 弹幕折叠配置；缺省项由 mapper 补默认值（开启、merge、30 秒、5 条、展示 2 条）。 */
@Serializable
data class DanmakuFoldApiData(
    val enabled: Boolean? = null,
    val mode: String? = null,
    val windowSec: Int? = null,
    val minCount: Int? = null,
    val displayNum: Int? = null,
)
