package com.yy.myuko.shared.data.benefit.local

import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitSku
import kotlinx.serialization.Serializable

/** Stored form of a [BenefitSku]; the category is kept by name. */
@Serializable
data class BenefitSkuSnap(
    val skuId: String,
    val benefitKey: String,
    val category: String? = null,
    val displayName: String = "",
    val sortOrder: Int = 0,
    val previewSource: String = "",
    val priceMonthlyCoin: Long = 0L,
    val coinPrice: Long? = null,
    val validityType: String? = null,
    val validityDays: Double? = null,
    val memberIncludedLevelIds: List<String> = emptyList(),
    val coverUrl: String = "",
    val groupId: String? = null,
    val order: Int = 0,
) {
    /** A stored category that no longer exists drops the sku (null). */
    fun toDomain(): BenefitSku? {
        val cat = category?.let { name -> BenefitCategory.entries.firstOrNull { it.name == name } ?: return null }
        // Arguments are positional, so their order must match the BenefitSku constructor.
        return BenefitSku(
            skuId, benefitKey, cat, displayName, sortOrder, previewSource, priceMonthlyCoin, coinPrice,
            validityType, validityDays, memberIncludedLevelIds, coverUrl, groupId, order,
        )
    }

    companion object {
        fun of(s: BenefitSku): BenefitSkuSnap = BenefitSkuSnap(
            s.skuId, s.benefitKey, s.category?.name, s.displayName, s.sortOrder, s.previewSource,
            s.priceMonthlyCoin, s.coinPrice, s.validityType, s.validityDays, s.memberIncludedLevelIds,
            s.coverUrl, s.groupId, s.order,
        )
    }
}
