/*
 * Persists one account-scoped snapshot of the user's own benefits data and rebuilds a domain seed
 * from it on demand. recordMine and recordCoinBalance both write through
 * AccountSnapshot.updateFor, and each hands back the previous snapshot untouched when nothing
 * changed. recordMine carries the prior coin balance forward, while recordCoinBalance keeps the
 * other fields. peekSeed converts the stored snapshot to domain objects and caches the result
 * against that exact snapshot instance.
 */
package com.yy.myuko.shared.data.benefit.local

import com.yy.myuko.shared.data.benefit.monotonicMillis
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.CardInstanceStatus
import com.yy.myuko.shared.domain.benefit.MyBenefits
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import com.yy.myuko.shared.domain.benefit.ShopNode
import com.yy.myuko.shared.domain.benefit.ShopTree
import kotlin.time.Clock

internal class BenefitMineSnapshotStore(
    private val snapshot: AccountSnapshot<BenefitMineSnap> = AccountSnapshot(
        name = "benefitMallMine",
        serializer = BenefitMineSnap.serializer(),
    ),
    private val wallNowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val monotonicNowMs: () -> Long = monotonicMillis(),
) {
    // Holds the snapshot instance together with the seed built from it. peekSeed reuses the seed
    // only while peek returns the very same instance, compared with ===.
    @Volatile private var lastSeed: Pair<BenefitMineSnap, BenefitMineSeed>? = null

    fun currentOwner(): String? = snapshot.currentOwner()

    fun peekCoinBalance(): Long? = snapshot.peek()?.coinBalance

    fun peekSeed(): BenefitMineSeed? {
        val snap = snapshot.peek() ?: return null
        // A snapshot without items yields no seed, even when it holds a coin balance.
        val items = snap.items ?: return null
        lastSeed?.let { (held, seed) -> if (held === snap) return seed }
        val nowWall = wallNowMs()
        // Moves the saved server time forward by the wall time elapsed since saving, and clamps a
        // backwards clock jump to zero. For example, serverTimeMs 1_000_000 saved at 5_000 and
        // read at 8_000 gives 1_003_000, while a read at 4_000 gives 1_000_000.
        val alignedServerTimeMs = snap.serverTimeMs + (nowWall - snap.savedAtMs).coerceAtLeast(0L)
        val seed = BenefitMineSeed(
            snapshot = MyBenefitsSnapshot(
                mine = MyBenefits(alignedServerTimeMs, items.associate { it.benefitKey to it.toDomain() }),
                receivedAtMonoMs = monotonicNowMs(),
            ),
            skus = snap.skus.mapNotNull { it.toDomain() },
            tops = snap.tops?.map { it.toDomain() } ?: emptyList(),
            monotonicNowMs = monotonicNowMs,
        )
        lastSeed = snap to seed
        return seed
    }

    fun recordMine(mine: MyBenefits, skus: List<BenefitSku>?, shopNodes: List<ShopNode>?, ownerKey: String?) {
        // Returning prev when the contents match keeps the same instance, so savedAtMs is not
        // refreshed and peekSeed's identity check can still match it.
        snapshot.updateFor(ownerKey) { prev ->
            val items = firstScreenItems(mine)
            val visibleBenefitKeys = items.mapTo(mutableSetOf()) { it.benefitKey }
            val visibleSkuIds = items.flatMapTo(mutableSetOf()) { item -> item.cards.map { it.skuId } }
            // Keeps only SKUs whose benefitKey or skuId belongs to a persisted item or card.
            val keptSkus = skus?.filter { sku ->
                sku.benefitKey in visibleBenefitKeys || sku.skuId in visibleSkuIds
            }
            // A null skus or shopNodes argument means "unknown", so the previous value is kept
            // rather than cleared.
            val skuSnaps = keptSkus?.map { BenefitSkuSnap.of(it) } ?: prev?.skus ?: emptyList()
            val topSnaps = shopNodes?.map { ShopNodeSnap.of(it) } ?: prev?.tops
            if (prev != null && prev.items == items && prev.skus == skuSnaps && prev.tops == topSnaps) {
                prev
            } else {
                BenefitMineSnap(
                    serverTimeMs = mine.serverTimeMs,
                    savedAtMs = wallNowMs(),
                    items = items,
                    skus = skuSnaps,
                    tops = topSnaps,
                    coinBalance = prev?.coinBalance,
                )
            }
        }
    }

    fun recordCoinBalance(coinBalance: Long, ownerKey: String?) {
        // A first balance creates a fresh snapshot, an unchanged balance keeps prev, and any other
        // balance copies prev.
        snapshot.updateFor(ownerKey) { prev ->
            when {
                prev != null && prev.coinBalance == coinBalance -> prev
                prev == null -> BenefitMineSnap(coinBalance = coinBalance)
                else -> prev.copy(coinBalance = coinBalance)
            }
        }
    }

    companion object {
        // Keeps only the first-screen cards: active before expired, capped at this count.
        const val PERSISTED_ITEM_CARDS = 40

        /**
         * Ranks non-hidden cards with non-expired ones first and expired ones after, and keeps the
         * first 40 ids. For example, 30 active and 20 expired cards keep all 30 active cards plus
         * the first 10 expired ones. Items whose cards were all dropped stay in the result with an
         * empty card list.
         */
        internal fun firstScreenItems(mine: MyBenefits): List<MyBenefitSnap> {
            val items = mine.items.values
                .filter { !ShopTree.isHiddenMineItem(it.benefitKey, null) }
                .flatMap { it.cardInstances }
                .filter { it.status != CardInstanceStatus.EXPIRED }
            val expired = mine.items.values
                .filter { !ShopTree.isHiddenMineItem(it.benefitKey, null) }
                .flatMap { it.cardInstances }
                .filter { it.status == CardInstanceStatus.EXPIRED }
            val keptIds = (items + expired)
                .take(PERSISTED_ITEM_CARDS)
                .mapTo(mutableSetOf()) { it.id }
            return mine.items.values
                .filterNot { ShopTree.isHiddenMineItem(it.benefitKey, null) }
                .map { item ->
                item.copy(
                    cardInstances = item.cardInstances.filter { it.id in keptIds },
                )
            }.map { MyBenefitSnap.of(it) }
        }
    }
}
