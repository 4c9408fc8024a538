package com.yy.myuko.shared.data.benefit.local

import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.ShopCategoryTree

/** peek 封包：目录快照恢复出的 sku 与分类树。 */
class BenefitCatalogSeed(
    val skus: List<BenefitSku>,
    val categories: ShopCategoryTree?,
)
