package com.yy.myuko.shared.domain.benefit

/** 权益商店目录：可售的全部 SKU。 */
data class BenefitCatalog(
    val skus: List<BenefitSku>,
)
