package com.yy.myuko.shared.data.benefit

import arrow.core.Either
import arrow.core.flatMap
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.benefit.api.BenefitRemote
import com.yy.myuko.shared.data.benefit.api.BenefitSkuApiItem
import com.yy.myuko.shared.data.benefit.api.CardInstanceApiItem
import com.yy.myuko.shared.data.benefit.api.ShopNodeApiItem
import com.yy.myuko.shared.domain.benefit.BenefitActivateResult
import com.yy.myuko.shared.domain.benefit.BenefitBuyResult
import com.yy.myuko.shared.domain.benefit.BenefitCatalog
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitGate
import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.BenefitOrderLookup
import com.yy.myuko.shared.domain.benefit.BenefitOrderStatus
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.BenefitSwitches
import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.CardInstanceStatus
import com.yy.myuko.shared.domain.benefit.CatalogCheckPoints
import com.yy.myuko.shared.domain.benefit.MyBenefit
import com.yy.myuko.shared.domain.benefit.MyBenefits
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import com.yy.myuko.shared.domain.benefit.ShopCategoryTree
import com.yy.myuko.shared.domain.benefit.ShopNode
import com.yy.myuko.shared.domain.benefit.isBenefitRequestNotSent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

/**
 * Counts as a rejection: the Unauthorized error, HTTP 401, and codes 4011..4019.
 */
internal fun isAuthRejected(error: DomainError): Boolean = when (error) {
    is DomainError.Network.Unauthorized -> true
    is DomainError.Network.Http -> error.code == 401 || error.code in 4011 until 4020
    else -> false
}

/**
 * The start mark is taken when this is called. The returned function gives elapsed
 * milliseconds since then, unaffected by wall-clock changes.
 */
fun monotonicMillis(): () -> Long {
    // Takes the mark once and the lambda captures it, so every call of the returned function
    // measures from this same moment.
    val start = TimeSource.Monotonic.markNow()
    return { start.elapsedNow().inWholeMilliseconds }
}

/**
 * [BenefitRepository] over [BenefitRemote]. The catalog and shop tree are shared by all accounts;
 * "mine" belongs to the owner key it was read for, and the gate ignores it once the account
 * changes. Purchases, activations and each daily check-in event re-read "mine".
 */
class BenefitRepositoryImpl(
    private val remote: BenefitRemote,
    private val scope: CoroutineScope,
    private val accountOwnerKeyProvider: () -> String,
    private val builtInSkinIds: () -> Set<String>,
    private val benefitCenterSwitch: StateFlow<BenefitSwitches>,
    private val opGuard: BenefitOpGuard,
    private val updateCatalogUsable: (Boolean) -> Unit,
    dailyCheckInEvents: Flow<Unit>?,
    private val monotonicNowMs: () -> Long = monotonicMillis(),
) : BenefitRepository {
    /**
     * All four flows start empty (null or Idle) until the first refresh. Consumers only get the
     * read-only views below.
     */
    private val mutableCatalog = MutableStateFlow<BenefitCatalog?>(null)
    private val mutableCategories = MutableStateFlow<ShopCategoryTree?>(null)
    private val mutableMine = MutableStateFlow<MyBenefitsSnapshot?>(null)
    private val mutableLoadState = MutableStateFlow(BenefitLoadState.Idle)

    override val catalog: StateFlow<BenefitCatalog?> = mutableCatalog.asStateFlow()
    override val categories: StateFlow<ShopCategoryTree?> = mutableCategories.asStateFlow()
    override val mine: StateFlow<MyBenefitsSnapshot?> = mutableMine.asStateFlow()
    override val loadState: StateFlow<BenefitLoadState> = mutableLoadState.asStateFlow()

    /**
     * The gate gets lambdas rather than values, so each check reads the current switches and
     * flows. The mine lambda returns null when the snapshot's owner differs from the current
     * account. For example, a snapshot read as "guest" stays hidden after sign-in until
     * refreshMine runs again. builtInOwned counts "theme.skin.x" as owned when x is a built-in
     * skin id. A key without that prefix never counts.
     */
    override val gate: BenefitGate = BenefitGate(
        switches = { benefitCenterSwitch.value },
        catalogReady = { mutableCatalog.value != null },
        mine = { mutableMine.value?.takeIf { it.owner == accountOwnerKeyProvider() } },
        monotonicNowMs = monotonicNowMs,
        builtInOwned = { key -> key.startsWith(SKIN_KEY_PREFIX) && key.removePrefix(SKIN_KEY_PREFIX) in builtInSkinIds() },
    )

    init {
        // Each emitted check-in event runs refreshMine in scope, and its result is ignored. With a
        // null flow nothing is collected. The collection lasts as long as scope does.
        dailyCheckInEvents?.let { events -> scope.launch { events.collect { refreshMine() } } }
    }

    override suspend fun refresh(): Either<DomainError, Unit> {
        // Set before any call, so observers see Loading for the whole refresh.
        mutableLoadState.value = BenefitLoadState.Loading
        // The probe's gates are not used here. BenefitOpGuard hands them to its own callback and
        // keeps them once the buy check has an answer.
        opGuard.gates()
        // Catalog and categories are replaced only on success. A failed catalog call keeps the
        // previous values and never reaches refreshMine through the flatMap below.
        val result = remote.catalog().map { data ->
            mutableCatalog.value = BenefitCatalog(data.skus.mapNotNull { it.toDomain() })
            mutableCategories.value = ShopCategoryTree(data.version, data.tops.map { it.toDomain() }, data.cardGroups.map { it.toDomain() })
            // updateCatalogUsable and the checkpoint bump run only after both flows hold the new
            // data.
            updateCatalogUsable(true)
            CatalogCheckPoints.bump()
        }.flatMap { refreshMine() }
        // Ready needs both the catalog and mine to succeed. An error from either gives Failed and
        // is returned to the caller.
        mutableLoadState.value = if (result.isRight()) BenefitLoadState.Ready else BenefitLoadState.Failed
        return result
    }

    override suspend fun refreshMine(): Either<DomainError, Unit> {
        // The owner is read once before the request, so the snapshot is tagged with the account it
        // was asked for. If the account changes meanwhile, the gate hides the snapshot.
        val owner = accountOwnerKeyProvider()
        // A guest owns nothing; the server is not asked.
        if (owner == GUEST) {
            // Guest snapshot: server time 0, no items, stamped with the current monotonic time.
            mutableMine.value = MyBenefitsSnapshot(MyBenefits(0L, emptyMap()), monotonicNowMs(), owner)
            return Either.Right(Unit)
        }
        // On error, mine keeps its old snapshot and the error is returned. associate keeps the
        // last item when a benefitKey repeats.
        return remote.mine().map { data ->
            val items = data.items.associate { item ->
                item.benefitKey to MyBenefit(
                    benefitKey = item.benefitKey,
                    active = item.active,
                    value = item.value,
                    expireAtMs = item.expireAtMs,
                    remain = item.remain,
                    cardInstances = item.cardInstances.mapNotNull { it.toDomain() },
                )
            }
            // Pairs the server's own time with the local monotonic read time.
            mutableMine.value = MyBenefitsSnapshot(MyBenefits(data.serverTimeMs, items), monotonicNowMs(), owner)
            CatalogCheckPoints.bump()
        }
    }

    /**
     * True on success, and also on any failure that isBenefitRequestNotSent does not match. It is
     * false only when that check says the request was not sent.
     */
    override suspend fun refreshReportingSent(): Boolean = refresh().fold({ !it.isBenefitRequestNotSent() }, { true })

    /**
     * The status string maps to an enum or to null. Only SUCCESS reloads mine, so pending, failed
     * or unknown status leave it as it is. The reload's own result does not change the buy result.
     */
    override suspend fun buy(skuId: String, orderKey: String): Either<DomainError, BenefitBuyResult> =
        remote.buy(skuId, orderKey).map { BenefitBuyResult(it.orderId, it.status.toOrderStatus(), it.duplicate) }
            .onRight { if (it.status == BenefitOrderStatus.SUCCESS) refreshMine() }

    /**
     * An empty cardId from the server falls back to the requested one. Every successful activation
     * reloads mine and ignores that reload's outcome.
     */
    override suspend fun activate(cardId: String, orderKey: String): Either<DomainError, BenefitActivateResult> =
        remote.activate(cardId, orderKey).map { BenefitActivateResult(it.cardId.ifEmpty { cardId }, it.benefitKey) }
            .onRight { refreshMine() }

    /**
     * A plain lookup; no flow is refreshed.
     */
    override suspend fun orderStatus(orderKey: String): Either<DomainError, BenefitOrderLookup> =
        remote.order(orderKey).map { BenefitOrderLookup(it.found, it.status.toOrderStatus()) }

    override suspend fun onForeground() {
        // Runs a full refresh while no catalog is held or the last refresh failed, and otherwise
        // only mine. For example, after one good refresh, each return to foreground re-reads mine
        // alone.
        if (mutableCatalog.value == null || mutableLoadState.value == BenefitLoadState.Failed) refresh() else refreshMine()
    }

    private companion object {
        /**
         * builtInOwned strips this prefix before looking the rest up in builtInSkinIds.
         */
        const val SKIN_KEY_PREFIX = "theme.skin."
        /**
         * The owner key for which refreshMine never asks the server.
         */
        const val GUEST = "guest"
    }
}

/**
 * Matching ignores case, so "Success" also maps to SUCCESS. Null or any other text gives null.
 */
private fun String?.toOrderStatus(): BenefitOrderStatus? = when (this?.lowercase()) {
    "success" -> BenefitOrderStatus.SUCCESS
    "failed" -> BenefitOrderStatus.FAILED
    "pending" -> BenefitOrderStatus.PENDING
    else -> null
}

/** A SKU of an unknown category is left out of the shop. */
private fun BenefitSkuApiItem.toDomain(): BenefitSku? {
    // Matching ignores case. The return inside the when exits the whole function with null, so
    // mapNotNull drops only that SKU.
    val category = when (category.lowercase()) {
        "app_skin" -> BenefitCategory.APP_SKIN
        "font" -> BenefitCategory.FONT
        "danmaku_skin" -> BenefitCategory.DANMAKU_SKIN
        "cards" -> BenefitCategory.CARDS
        else -> return null
    }
    // sortOrder fills both sortOrder and order. The tag list becomes a set, which drops
    // duplicates.
    return BenefitSku(
        skuId = skuId, benefitKey = benefitKey, category = category, displayName = displayName, sortOrder = sortOrder,
        previewSource = previewSource, coinPrice = coinPrice, validityType = validityType, validityDays = validityDays,
        memberIncludedLevelIds = memberIncludedLevelIds, coverUrl = coverUrl, groupId = groupId, order = sortOrder, grantType = grantType,
        grantValue = grantValue, unit = unit, tags = tags.toSet(), recommended = recommended,
    )
}

/**
 * Recursive: children are converted the same way at any depth.
 */
private fun ShopNodeApiItem.toDomain(): ShopNode = ShopNode(id, name, sort, visible, children.map { it.toDomain() })

/**
 * A status that fromWire does not map gives null, and mapNotNull in refreshMine then leaves the
 * card out.
 */
private fun CardInstanceApiItem.toDomain(): CardInstance? = CardInstanceStatus.fromWire(status)?.let {
    CardInstance(id, skuId, it, purchasedAtMs, activatedAtMs, expireAtMs, durationSec, activateBeforeMs, name, coverUrl)
}
