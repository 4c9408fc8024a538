package com.yy.myuko.shared.domain.membership.model

/** 会员推导走的分支；label 用于日志。 */
enum class MembershipDeriveBranch(val label: String) { CatalogHit("catalog_hit"), TierFallback("tier_fallback"), None("none") }
