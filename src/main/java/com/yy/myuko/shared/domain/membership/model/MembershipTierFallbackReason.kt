package com.yy.myuko.shared.domain.membership.model

/** 会员档位回退的原因。 */
enum class MembershipTierFallbackReason { LevelIdBlank, CatalogMiss }
