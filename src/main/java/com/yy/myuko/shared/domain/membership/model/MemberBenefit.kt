/*
 * Describes one membership benefit, whose icon is built from BenefitIconLayer entries.
 */
package com.yy.myuko.shared.domain.membership.model

data class MemberBenefit(
    val key: String,
    val name: String,
    val desc: String,
    val iconLayers: List<BenefitIconLayer>,
)
