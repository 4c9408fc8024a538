package com.yy.myuko.shared.data.membership.model

import kotlinx.serialization.Serializable

/** 会员等级的配色：浅色、深色两套。 */
@Serializable
data class MemberColorSchemeApiData(
    val light: MemberColorTokensApiData = MemberColorTokensApiData(),
    val dark: MemberColorTokensApiData = MemberColorTokensApiData(),
)

/** 会员等级下的一项权益。 */
@Serializable
data class MemberBenefitApiData(
    val key: String = "",
    val name: String = "",
    val desc: String = "",
    val iconLayers: List<BenefitIconLayerApiData> = emptyList(),
)

/** 权益图标的一层；tint 为 member（随会员色）或 plain。 */
@Serializable
data class BenefitIconLayerApiData(
    val url: String = "",
    val tint: String = "",
)
