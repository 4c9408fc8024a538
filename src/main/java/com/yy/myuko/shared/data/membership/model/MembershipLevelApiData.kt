/*
 * Holds one membership level as decoded by kotlinx.serialization, grouping its display details,
 * colors, capabilities, benefits, plans and emblem layers.
 */
package com.yy.myuko.shared.data.membership.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still decodes; a missing level then
 * counts as enabled but not free, with empty lists.
 */
@Serializable
data class MembershipLevelApiData(
    val levelId: String = "",
    val name: String = "",
    val badgeText: String = "",
    val rank: Int = 0,
    val levelCode: Int = 0,
    val isFree: Boolean = false,
    val enabled: Boolean = true,
    val colorScheme: MemberColorSchemeApiData = MemberColorSchemeApiData(),
    val capabilities: MemberCapabilitiesApiData = MemberCapabilitiesApiData(),
    val benefits: List<MemberBenefitApiData> = emptyList(),
    val plans: List<MemberPlanApiData> = emptyList(),
    val emblem: List<BenefitIconLayerApiData> = emptyList()
)
