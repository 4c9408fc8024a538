package com.yy.myuko.shared.data.benefit.local

import kotlinx.serialization.Serializable

/**
 * 权益兑换页目录快照的序列化形：[BenefitSkuSnap] 列表 + 分类树 [ShopCategoryTreeSnap]
 * （可为 null，解码缺省为 null）。
 */
@Serializable
data class BenefitCatalogSnap(
    val skus: List<BenefitSkuSnap> = emptyList(),
    val categories: ShopCategoryTreeSnap? = null,
)
