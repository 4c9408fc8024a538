/*
 * Persists and restores the benefit mall catalog through an AccountSnapshot named
 * "benefitMallCatalog". record turns visible domain SKUs and the category tree into a
 * BenefitCatalogSnap, and peekSeed converts the stored snap back to domain objects, caching the
 * result per snap instance.
 */
package com.yy.myuko.shared.data.benefit.local

import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.cache.SnapshotSeedTrace
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.ShopCategoryTree
import com.yy.myuko.shared.domain.benefit.ShopTree
import kotlin.time.TimeSource

/**
 * [AccountSnapshot] 薄封装：持久化权益商城兑换页的目录与分类，供冷启动时直接出数据（见 [peekSeed]）。
 */
class BenefitCatalogSnapshotStore(
    private val snapshot: AccountSnapshot<BenefitCatalogSnap> =
        AccountSnapshot("benefitMallCatalog", BenefitCatalogSnap.serializer()),
) {
    /**
     * 上次 peek 的恢复产物：同一快照实例再次 peek 时直接复用同一 seed，不重复转换。
     */
    @Volatile
    private var lastSeed: Pair<BenefitCatalogSnap, BenefitCatalogSeed>? = null

    /** 冷启动 peek → 恢复好的目录种子；无快照 / 无有效 sku → null。 */
    fun peekSeed(): BenefitCatalogSeed? {
        val t0 = TimeSource.Monotonic.markNow()
        val snap = snapshot.peek()
        // The timing covers only the snapshot peek and is recorded before the null check, so
        // misses are traced too.
        SnapshotSeedTrace.record("benefitMallCatalog", snap != null, t0.elapsedNow().inWholeMilliseconds)
        snap ?: return null
        // The cache compares by identity, so an equal but distinct snap is converted again.
        lastSeed?.let { (cached, s) -> if (cached === snap) return s }
        val skus = snap.skus.mapNotNull { it.toDomain() }
        if (skus.isEmpty()) return null
        val seed = BenefitCatalogSeed(
            skus = skus,
            categories = snap.categories?.toDomain(),
        )
        lastSeed = snap to seed
        return seed
    }

    /**
     * 取列成功后写入：只存可见 sku，无可见 sku 则不写；分类树缺失时沿用已有快照的分类；
     * 内容不变时保留原快照实例。
     */
    fun record(skus: List<BenefitSku>, tree: ShopCategoryTree?) {
        val visible = ShopTree.visibleSkus(skus)
        if (visible.isEmpty()) return
        snapshot.update { cur ->
            val next = BenefitCatalogSnap(
                skus = visible.map { BenefitSkuSnap.of(it) },
                categories = tree?.let { ShopCategoryTreeSnap.of(it) } ?: cur?.categories,
            )
            // Returning cur on equal content keeps the instance that peekSeed's identity check
            // compares against.
            if (next == cur) cur else next
        }
    }

    companion object
}
