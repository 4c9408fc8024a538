/*
 * Runs coin purchases and card activations for the benefit store. UI actions either open a
 * confirmation or go straight to executeLocked, always under orderMutex. Before each order is
 * sent, a pending record for the current account owner is written; the record is then settled,
 * kept, or polled through confirmUncertainLocked and queryPending. Pending records are rechecked
 * on Open, when the network comes back and when the app returns to the foreground, all through a
 * ReconnectRefreshPolicy. The top-level DomainError extensions sort failures into definite
 * rejections, requests that were never sent and requests with no answer, and map each to a user
 * message.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.skins.api.SkinsManager
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.account.AccountOwnerKey
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.data.behavior.catalog.TelemetryPoint
import com.yy.myuko.shared.data.benefit.local.BenefitCatalogSnapshotStore
import com.yy.myuko.shared.data.benefit.local.BenefitMineSnapshotStore
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitOrderStatus
import com.yy.myuko.shared.domain.benefit.BenefitPendingKind
import com.yy.myuko.shared.domain.benefit.BenefitPendingOrder
import com.yy.myuko.shared.domain.benefit.BenefitPendingOrderStore
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.InMemoryBenefitPendingOrderStore
import com.yy.myuko.shared.domain.benefit.ShopTree
import com.yy.myuko.shared.domain.benefit.isBenefitRequestNotSent
import com.yy.myuko.shared.domain.config.AppUiConfigRepository
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import com.yy.myuko.shared.presentation.component.exchange.ExchangeRecheckTimings
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import com.yy.myuko.shared.domain.welfare.error.isWriteResultUncertainHttpStatus
import kotlinx.atomicfu.AtomicRef

// 金币商店购买 / 使用 VM：确认、执行、查单与余额刷新；pending 订单按账户 owner key 分别存取。
class BenefitPurchaseViewModel(
    internal val timings: ExchangeRecheckTimings = ExchangeRecheckTimings(),
    // 非空时替代默认的 BehaviorTracker 埋点上报。
    private val telemetrySink: ((String) -> Unit)? = null,
    // 不确定结果时逐次查单前的等待时长。
    private val confirmDelaysMs: List<Long> = BENEFIT_CONFIRM_DELAYS_MS,
) : AbsMviViewModel<BenefitPurchaseState, BenefitPurchaseAction, BenefitPurchaseEffect>(), KoinComponent {

    // 余额是否已由云端刷新过；未刷新时不做余额不足预检。
    @Volatile
    private var balanceFromCloud = false

    /**
     * Required dependencies, resolved by Koin on first use. Unlike the getOrNull fields below, a
     * missing registration fails at that point instead of yielding null.
     */
    private val benefitRepository: BenefitRepository by inject()
    private val authRepository: AuthRepository by inject()
    private val getVipCenterInfoUseCase: GetVipCenterInfoUseCase by inject()
    private val loginOverlay: LoginOverlay by inject()
    private val log: Logger = logger("BenefitPurchaseViewModel")

    // 可选依赖：未注册时为 null。
    private val persistedPendingStore: BenefitPendingOrderStore? by lazy { getKoin().getOrNull<BenefitPendingOrderStore>() }
    /**
     * A new instance for each view model. It is used when there is no owner key, and when no
     * persisted store is registered.
     */
    private val memoryPendingStore = InMemoryBenefitPendingOrderStore()

    /**
     * Optional services. When one is absent, each step that uses it through a safe call does
     * nothing.
     */
    private val skinsManager: SkinsManager? by lazy { getKoin().getOrNull<SkinsManager>() }
    private val catalogSessionCache: SkinStoreCatalogSessionCache? by lazy { getKoin().getOrNull<SkinStoreCatalogSessionCache>() }
    private val catalogSnapshotStore: BenefitCatalogSnapshotStore? by lazy { getKoin().getOrNull<BenefitCatalogSnapshotStore>() }
    private val uiConfigRepository: AppUiConfigRepository? by lazy { getKoin().getOrNull<AppUiConfigRepository>() }

    private val behaviorTracker: BehaviorTracker? by lazy { getKoin().getOrNull<BehaviorTracker>() }
    private val networkMonitor: DownloadNetworkMonitor? by lazy { getKoin().getOrNull<DownloadNetworkMonitor>() }

    // 串行化下单与查单。
    internal val orderMutex = Mutex()
    /**
     * True only while orderStatus is running inside queryPending. It is reported to the recheck
     * policy as isRefreshing.
     */
    private val pendingCheckInFlight = atomic(false)
    /**
     * Starts as true and is set by ChangeAppForeground. Only a change from false to true triggers
     * a foreground recheck.
     */
    private val isAppForeground = atomic(true)

    // pending 查单重试策略：在线、前台、有 pending 且当前未在查单时才触发。
    internal val pendingRecheck: ReconnectRefreshPolicy by lazy {
        // The lambdas are evaluated each time the policy checks them. With no network monitor
        // registered, the app counts as online. shouldRefresh re-reads the current owner's pending
        // record on every check, so it follows account switches. refresh returns false only when
        // queryPending gave NoAnswer.
        ReconnectRefreshPolicy(
            label = "benefit_pending",
            scope = backgroundScope,
            isOnline = { networkMonitor?.isOnline?.value ?: true },
            isForeground = { isAppForeground.value },
            shouldRefresh = { readPending(pendingOwnerKey()) != null },
            isRefreshing = { pendingCheckInFlight.value },
            refresh = { recheckPending() },
            log = { line -> log.i { line } },
            backoffRetryMs = timings.networkBackoffMs,
            visibleRetryMs = timings.visibleRetryMs,
        )
    }

    /**
     * Read while initialState is built, so this lazy lookup runs during construction.
     */
    private val mineSnapshotStore: BenefitMineSnapshotStore? by lazy { getKoin().getOrNull<BenefitMineSnapshotStore>() }

    // 初始余额取自本地快照。
    override val initialState: BenefitPurchaseState =
        BenefitPurchaseState(coinBalance = mineSnapshotStore?.peekCoinBalance())

    // 执行购买 / 使用（调用方需持有 orderMutex）。
    @Suppress("CognitiveComplexMethod")
    @OptIn(ExperimentalUuidApi::class)
    internal suspend fun executeLocked(target: BenefitPurchaseTarget, key: String?) {
        // The owner is read once for the whole execution. Every later read, write and clear uses
        // this value, even if the login state changes before the call finishes.
        val owner = pendingOwnerKey()
        val p = readPending(owner)
        // key is the pending key the action saw before waiting for the mutex. Example: the action
        // reads key A, a background recheck then settles A, clears it and remembers it. Here p is
        // null, A is in succeededPendingKeys, so nothing is sent a second time.
        if (key != null && p?.key != key && key in succeededPendingKeys.value) {
            updateState { copy(target = null, pendingKey = p?.key) }
            return
        }
        // 先前执行未决：先查单，终态优先。同目标仍未决时沿用原 key 重发；
        // 不同目标在处理中或未过结算期时拒绝，否则清掉上一笔再继续。
        var reuseKey: String? = null
        if (p != null) {
            val sameTarget = p.kind == target.kind && p.targetId == target.targetId
            // queryPending has already removed the record for Succeeded and Cleared, and for a
            // stale record.
            when (val outcome = queryPending(owner, p)) {
                PendingOutcome.Succeeded -> {
                    rememberSucceeded(p.key)
                    trackRecheckSuccess(p)
                    // The earlier order's success ends this call, and the new target is not sent
                    // even when it differs. Only the message depends on sameTarget.
                    finishSuccess(
                        p.kind,
                        p.targetId,
                        if (sameTarget) successMessage(target.kind) else "上一笔已成功",
                    )
                    return
                }
                // The earlier order failed or expired, and its record is gone. Execution goes on
                // with a new key.
                PendingOutcome.Cleared -> Unit
                is PendingOutcome.NoAnswer -> {
                    // No answer about the earlier order, so nothing new is sent. pendingKey stays
                    // set so the UI still shows an order waiting.
                    updateState { copy(target = null, pendingKey = p.key) }
                    poseEffect(BenefitPurchaseEffect.ShowMessage(outcome.message))
                    return
                }
                is PendingOutcome.Unsettled -> {
                    if (sameTarget) {
                        // The same target is sent again with the same order key. A duplicate flag
                        // in the response is treated as success below.
                        reuseKey = p.key
                    } else {
                        // A different target is refused while the server reports the old order
                        // found (processing). It is also refused while the old order is younger
                        // than settleMs. Only after both checks pass is the old record dropped.
                        if (outcome.processing || pendingAgeMs(p) < timings.settleMs) {
                            updateState { copy(target = null, pendingKey = p.key) }
                            poseEffect(BenefitPurchaseEffect.ShowMessage("上一笔结果确认中，请稍后再试"))
                            return
                        }
                        clearPending(owner, p.key)
                    }
                }
            }
        }

        // The pending record is written before the network call, so a lost response still leaves a
        // key for later rechecks. A reused key keeps its original createdAtMs.
        val orderKey = reuseKey ?: Uuid.random().toString()
        if (reuseKey == null) {
            writePending(owner, BenefitPendingOrder(orderKey, target.kind, target.targetId, timings.nowMs()))
        }
        updateState { copy(pendingKey = orderKey) }

        // Both calls are reduced to Triple(status, duplicate, message). A missing Buy status
        // becomes PENDING, so it falls into the not-final branch. Any Right from activate counts
        // as SUCCESS and never as a duplicate.
        when (
            val result: Either<DomainError, Triple<BenefitOrderStatus, Boolean, String>> =
                when (target) {
                    is BenefitPurchaseTarget.Buy -> benefitRepository.buy(target.sku.skuId, orderKey).map {
                        Triple(it.status ?: BenefitOrderStatus.PENDING, it.duplicate, "购买成功")
                    }
                    is BenefitPurchaseTarget.Activate -> benefitRepository.activate(target.card.id, orderKey).map {
                        Triple(
                            BenefitOrderStatus.SUCCESS,
                            false,
                            activateSuccessMessage(target.card.id, it.cardId),
                        )
                    }
                }
        ) {
            is Either.Right -> {
                val (status, duplicate, okMessage) = result.value
                // A duplicate counts as success whatever its status is.
                if (status == BenefitOrderStatus.SUCCESS || duplicate) {
                    clearPending(owner, orderKey)
                    trackBuy(target, if (duplicate) BenefitPurchaseTelemetryResult.DUPLICATE else BenefitPurchaseTelemetryResult.SUCCESS)
                    // Only Buy passes a price. finishSuccess uses it to estimate the new balance.
                    finishSuccess(target.kind, target.targetId, okMessage, (target as? BenefitPurchaseTarget.Buy)?.sku?.coinPrice)
                } else if (status == BenefitOrderStatus.FAILED) {
                    clearPending(owner, orderKey)
                    trackBuy(target, BenefitPurchaseTelemetryResult.FAILED)
                    updateState { copy(target = null, pendingKey = null) }
                    poseEffect(BenefitPurchaseEffect.ShowMessage(failedMessage(target.kind)))
                    refreshBalance()
                } else {
                    // 未终态：保留 pending 等待查单，不当作失败。
                    updateState { copy(target = null) }
                    // The pending record is kept. Open, reconnect and foreground rechecks will
                    // query it later.
                    trackBuy(target, BenefitPurchaseTelemetryResult.PROCESSING)
                    poseEffect(BenefitPurchaseEffect.ShowMessage("处理中，请稍后在「我的」查看"))
                }
            }
            is Either.Left -> {
                val e = result.value
                // A request that was never sent is always definite. Sale-paused is only considered
                // for Buy.
                val requestNotSent = e.isRequestNeverSent()
                val definite = requestNotSent || e.isDefiniteRejection()
                val paused = target is BenefitPurchaseTarget.Buy && e.isBenefitSalePaused()

                log.i { "benefit ${target.kind} failed definite=$definite notSent=$requestNotSent paused=$paused error=${e.diagnostic()}" }
                // Definite errors end the order: the pending record and pendingKey are dropped and
                // the balance is refreshed.
                if (definite) {
                    clearPending(owner, orderKey)
                    updateState { copy(target = null, pendingKey = null) }
                    // 提示优先级：未发送 > 余额不足 > 通用拒绝文案。
                    trackBuy(target, BenefitPurchaseTelemetryResult.REJECTED)
                    poseEffect(
                        when {
                            requestNotSent -> notSentFailure(target, e)
                            // CoinShort carries the SKU price and the balance currently in state;
                            // either one may be null.
                            target.kind == BenefitPendingKind.BUY && e.isShortOfCoins() ->
                                BenefitPurchaseEffect.CoinShort(
                                    (target as? BenefitPurchaseTarget.Buy)?.sku?.coinPrice,
                                    state.value.coinBalance,
                                )
                            else -> BenefitPurchaseEffect.ShowMessage(e.rejectionMessage(target.kind))
                        },
                    )
                    refreshBalance()
                    // 暂停售卖：后台刷新权益数据与开关。
                    if (paused) {
                        // Launched and not awaited, so the mutex is released without waiting for
                        // these refreshes.
                        backgroundScope.launch {
                            benefitRepository.refresh()
                            reloadBenefitSwitches()
                        }
                    }
                    // 已永久拥有：失效目录缓存并刷新「我的」。
                    if (e.isAlreadyOwnedForever()) {
                        // The cached catalog no longer matches ownership, so it is dropped and the
                        // "mine" data is reloaded.
                        catalogSessionCache?.invalidate()
                        backgroundScope.launch { benefitRepository.refreshMine() }
                    }
                } else {
                    // Anything not definite, such as a write-uncertain HTTP status, keeps the
                    // order key and is confirmed by polling.
                    confirmUncertainLocked(owner, target, orderKey, e)
                }
            }
        }
    }

    // 结果不确定：按 confirmDelaysMs 逐次查单，直到得到非「未决」结果或次数用完。
    private suspend fun confirmUncertainLocked(
        owner: String?,
        target: BenefitPurchaseTarget,
        key: String,
        error: DomainError,
    ) {
        // Runs with orderMutex still held by the caller. pendingKey stays set and a Confirming
        // effect is shown while polling.
        updateState { copy(pendingKey = key) }
        trackBuy(target, BenefitPurchaseTelemetryResult.UNCERTAIN)
        poseEffect(BenefitPurchaseEffect.Confirming(confirmingMessage(error)))
        var outcome: PendingOutcome? = null
        // With the default delays [0, 2000, 4000], up to three queries run, at about 0 s, 2 s and
        // 6 s. An empty list becomes one immediate query. The loop stops at the first outcome that
        // is not Unsettled, and NoAnswer counts as such an outcome.
        for (delayMs in confirmDelaysMs.ifEmpty { listOf(0L) }) {
            if (delayMs > 0L) delay(delayMs)
            // If the record is gone or now holds another key, the result is Cleared without a
            // server call.
            val p = readPending(owner)?.takeIf { it.key == key }
            val current = if (p != null) queryPending(owner, p) else PendingOutcome.Cleared
            outcome = current
            log.i { "benefit ${target.kind} confirm outcome=" + current::class.simpleName }
            if (current !is PendingOutcome.Unsettled) break
        }
        // There is always at least one iteration. The null case exists only because outcome is
        // declared nullable.
        when (outcome) {
            PendingOutcome.Succeeded -> {
                rememberSucceeded(key)
                trackBuy(target, BenefitPurchaseTelemetryResult.RECHECK_SUCCESS)
                finishSuccess(
                    target.kind,
                    target.targetId,
                    successMessage(target.kind),
                    (target as? BenefitPurchaseTarget.Buy)?.sku?.coinPrice,
                )
            }
            // The order failed, expired or vanished. The user gets the retry dialog and the
            // balance is refreshed.
            PendingOutcome.Cleared -> {
                updateState { copy(target = null, pendingKey = null) }
                poseEffect(notDealtFailure(target))
                refreshBalance()
            }
            is PendingOutcome.Unsettled -> {
                // Still unsettled after every attempt. The record and pendingKey are kept. A found
                // order shows the processing message; an order not found shows the retry dialog.
                updateState { copy(target = null, pendingKey = key) }
                poseEffect(
                    if (outcome.processing) {
                        BenefitPurchaseEffect.ShowMessage("处理中，请稍后在「我的」查看")
                    } else {
                        notDealtFailure(target)
                    },
                )
            }
            is PendingOutcome.NoAnswer, null -> {
                // No server answer. The record is kept for later rechecks.
                updateState { copy(target = null, pendingKey = key) }
                poseEffect(BenefitPurchaseEffect.ShowMessage("网络异常，请稍后在「我的」查看结果"))
            }
        }
    }

    // 限时拉取云端余额：只更新 state，不写快照；失败或超时返回 null。
    private suspend fun fetchBalance(): Long? = withTimeoutOrNull(3_000L) {
        // Cut off after 3 s. Unlike refreshBalance, this does not set balanceFromCloud and does
        // not write the snapshot.
        getVipCenterInfoUseCase(forceRefresh = true)
            .onRight { info ->
                updateState { copy(coinBalance = info.coinBalance) }
            }.onLeft {
                log.w { "刷新金币余额失败，沿用已有值：${it.message}" }
            }.getOrNull()
            ?.coinBalance
    }

    // 成功收尾：清执行态、失效目录缓存、刷新「我的」；买入时取最新余额（取不到则按原余额减价估算），
    // 皮肤 / 字体再刷新皮肤列表，最后发成功事件。
    private suspend fun finishSuccess(
        kind: BenefitPendingKind,
        skuId: String,
        okMessage: String,
        priceBeforeSuccess: Long? = null,
    ) {
        // Captured before any refresh, as the base for the estimated balance.
        val coinBeforeSuccess = state.value.coinBalance
        updateState { copy(target = null, pendingKey = null) }
        catalogSessionCache?.invalidate()
        benefitRepository.refreshMine()
        // A price only applies to BUY. It is the one passed in, or else the one found through
        // knownSku.
        val finalCoinPrice = if (kind == BenefitPendingKind.BUY) {
            priceBeforeSuccess ?: knownSku(skuId)?.coinPrice
        } else {
            null
        }
        // Not BUY, or logged out: the balance refreshes asynchronously and null is reported.
        // Logged-in BUY: the fetched balance is used; if that fails, before minus price is used.
        // Example: 100 - 30 = 70, while 100 - 150 is clamped to 0. The result is null if either
        // value is unknown.
        val coinBalanceAfterSuccess = if (kind != BenefitPendingKind.BUY || !isLoggedIn()) {
            refreshBalance()
            null
        } else {
            fetchBalance() ?: finalCoinPrice
                ?.let { price -> coinBeforeSuccess?.let { before -> (before - price).coerceAtLeast(0L) } }
        }
        // 刷新失败只记日志，不影响已成功的结果。
        if (kind == BenefitPendingKind.BUY && needsSkinListRefresh(skuId)) {
            // Only the failure is logged. The purchase still counts as successful.
            skinsManager?.getSkinsList()
                ?.onFailure { log.w { "买完皮肤 / 字体刷新皮肤列表失败：${it.message}" } }
        }
        poseEffect(BenefitPurchaseEffect.Succeeded(kind, skuId, okMessage, finalCoinPrice, coinBalanceAfterSuccess))
    }

    private fun isLoggedIn(): Boolean = authRepository.loginState.value is LoginState.LoggedIn

    // 先查当前目录，找不到再查目录快照。
    private fun knownSku(skuId: String?): BenefitSku? =
        benefitRepository.catalog.value?.skus?.firstOrNull { it.skuId == skuId }
            ?: catalogSnapshotStore?.peekSeed()?.skus?.firstOrNull { it.skuId == skuId }

    // 仅应用皮肤与字体需要刷新皮肤列表。
    private fun needsSkinListRefresh(skuId: String?): Boolean =
        knownSku(skuId)?.category?.let { it == BenefitCategory.APP_SKIN || it == BenefitCategory.FONT } == true

    /**
     * Used when the order is known not to have gone through. The dialog carries the target so that
     * retrying can resend it.
     */
    private fun notDealtFailure(target: BenefitPurchaseTarget): BenefitPurchaseEffect.BuyFailed {
        val isBuy = target.kind == BenefitPendingKind.BUY
        return BenefitPurchaseEffect.BuyFailed(
            target = target,
            title = if (isBuy) "这笔没有成交" else "这次没有使用成功",
            message = if (isBuy) "金币未扣除，可重新购买" else "卡还在，可以重新使用",
            retryText = if (isBuy) "重新购买" else "重试",
        )
    }

    // 请求未发出时的失败提示。
    private fun notSentFailure(target: BenefitPurchaseTarget, e: DomainError): BenefitPurchaseEffect.BuyFailed {
        val isBuy = target.kind == BenefitPendingKind.BUY
        // ServiceUnreachable gets the "service busy" prefix; every other unsent error gets the
        // "network failed" prefix.
        val base = if (e is DomainError.Network.NoConnection.ServiceUnreachable) "服务繁忙" else "网络连接失败"
        return BenefitPurchaseEffect.BuyFailed(
            target = target,
            title = base + (if (isBuy) "，购买未成功" else "，使用未成功"),
            message = if (isBuy) "金币未扣除，请检查网络后重试" else "请检查网络后重试",
            retryText = "重试",
        )
    }

    // 购买前预检：忙、商品已隐藏、未登录、余额确定不足时拦截。返回 true 表示放行。
    private fun passBuyChecks(sku: BenefitSku): Boolean {
        // Checks run in this order: busy, hidden benefit, login (which shows the overlay),
        // balance. The balance check needs a cloud refresh first. Example: price 80 with a balance
        // of 50 from the cloud records NO_COINS and shows CoinShort(80, 50). With the same 50
        // taken only from the snapshot, the purchase passes.
        if (state.value.isBusy) return false
        if (ShopTree.isHiddenBenefitKey(sku.benefitKey)) return false
        if (!isLoggedIn()) {
            loginOverlay.show(LoginEvent.Generic("登录后即可用金币购买"))
            return false
        }
        val price = sku.coinPrice
        val balance = state.value.coinBalance.takeIf { balanceFromCloud }
        if (price != null && balance != null && price > balance) {
            trackBuy(sku.skuId, sku, BenefitPurchaseTelemetryResult.NO_COINS)
            poseEffect(BenefitPurchaseEffect.CoinShort(price, balance))
            return false
        }
        return true
    }

    // 有 owner 时用持久存储（未注册则退回内存），无 owner 时用内存存储。
    private fun readPending(ownerKey: String?): BenefitPendingOrder? =
        pendingStoreFor(ownerKey).read(ownerKey.orEmpty())

    /**
     * A null owner always maps to the memory store. A real owner maps to the persisted store when
     * one is registered.
     */
    private fun pendingStoreFor(ownerKey: String?): BenefitPendingOrderStore =
        if (ownerKey == null) memoryPendingStore else persistedPendingStore ?: memoryPendingStore

    /**
     * Null unless the state is LoggedIn, so logged-out orders use the memory store.
     */
    private fun pendingOwnerKey(): String? =
        (authRepository.loginState.value as? LoginState.LoggedIn)?.let(AccountOwnerKey::of)

    private fun writePending(ownerKey: String?, pending: BenefitPendingOrder) {
        pendingStoreFor(ownerKey).write(ownerKey.orEmpty(), pending)
    }

    /**
     * The order key is passed along with the owner.
     */
    private fun clearPending(ownerKey: String?, key: String) {
        pendingStoreFor(ownerKey).clear(ownerKey.orEmpty(), key)
    }

    /**
     * Clamped to zero when nowMs is earlier than createdAtMs.
     */
    private fun pendingAgeMs(p: BenefitPendingOrder): Long = (timings.nowMs() - p.createdAtMs).coerceAtLeast(0L)

    // --- recheck 执行 + 单笔查单 ---

    // 返回 false 表示查单没有答案，需稍后重试。
    internal suspend fun recheckPending(): Boolean = orderMutex.withLock {
        // Takes orderMutex so it never overlaps executeLocked. Every outcome except NoAnswer
        // returns true.
        val owner = pendingOwnerKey()
        val p = readPending(owner)
        if (p == null) {
            updateState { copy(pendingKey = null) }
            return@withLock true
        }
        val outcome = queryPending(owner, p)
        log.i { "benefit_pending recheck outcome=" + outcome::class.simpleName }
        return@withLock when (outcome) {
            PendingOutcome.Succeeded -> {
                rememberSucceeded(p.key)
                trackRecheckSuccess(p)
                // No price is passed, so finishSuccess looks it up through knownSku.
                finishSuccess(p.kind, p.targetId, "上一笔已成功")
                true
            }
            PendingOutcome.Cleared -> {
                updateState { copy(pendingKey = null) }
                true
            }
            is PendingOutcome.Unsettled -> {
                updateState { copy(pendingKey = p.key) }
                true
            }
            is PendingOutcome.NoAnswer -> {
                updateState { copy(pendingKey = p.key) }
                false
            }
        }
    }

    // 查单一次：终态成功 / 失败清 pending；超过 TTL 后仍未决，或出现非网络类查询错误，也清 pending；
    // 网络类错误返回 NoAnswer 并保留 pending。
    private suspend fun queryPending(owner: String?, p: BenefitPendingOrder): PendingOutcome {
        // The TTL is judged against the age before the query. The finally block resets the
        // in-flight flag even if orderStatus throws or is cancelled.
        val stale = pendingAgeMs(p) >= timings.ttlMs
        pendingCheckInFlight.value = true
        val result = try {
            benefitRepository.orderStatus(p.key)
        } finally {
            pendingCheckInFlight.value = false
        }
        return when (result) {
            is Either.Right -> {
                val r = result.value
                when {
                    // Rules for a response: found with SUCCESS leads to Succeeded; found with
                    // FAILED leads to Cleared. Any other response leads to Cleared if the order is
                    // stale, and to Unsettled otherwise.
                    r.found && r.status == BenefitOrderStatus.SUCCESS -> {
                        clearPending(owner, p.key)
                        PendingOutcome.Succeeded
                    }
                    r.found && r.status == BenefitOrderStatus.FAILED -> {
                        clearPending(owner, p.key)
                        PendingOutcome.Cleared
                    }
                    stale -> {
                        log.w { "benefit_pending expired, found=${r.found} status=${r.status} -> clear" }
                        clearPending(owner, p.key)
                        PendingOutcome.Cleared
                    }
                    else -> PendingOutcome.Unsettled(processing = r.found)
                }
            }
            is Either.Left -> {
                val e = result.value
                when {
                    // Unsent requests and network errors without an answer give NoAnswer even when
                    // stale, and the record is kept. Other errors clear the record only once it is
                    // stale.
                    isBenefitRequestNotSent(e) -> PendingOutcome.NoAnswer("网络异常，请稍后在「我的」查看结果")
                    e.isNoServerAnswer() -> PendingOutcome.NoAnswer("网络异常，请稍后在「我的」查看结果")
                    stale -> {
                        log.w { "benefit_pending expired, status query error=${e.diagnostic()} -> clear" }
                        clearPending(owner, p.key)
                        PendingOutcome.Cleared
                    }
                    else -> PendingOutcome.NoAnswer("网络异常，请稍后在「我的」查看结果")
                }
            }
        }
    }

    // 异步刷新金币余额：成功则写入 state 与快照（带发起时的 owner），失败沿用旧值。
    private fun refreshBalance() {
        // Does nothing when logged out. The snapshot owner is read before the launch, so the
        // result is stored under the account that started the request.
        if (!isLoggedIn()) return
        val owner = mineSnapshotStore?.currentOwner()
        backgroundScope.launch {
            getVipCenterInfoUseCase(forceRefresh = true)
                .onRight { info ->
                    balanceFromCloud = true
                    updateState { copy(coinBalance = info.coinBalance) }
                    mineSnapshotStore?.recordCoinBalance(info.coinBalance, owner)
                }
                .onLeft {
                    log.w { "刷新金币余额失败，沿用已有值：${it.message}" }
                }
        }
    }

    // 重新拉取权益开关并更新 BenefitCenterSwitch。
    private suspend fun reloadBenefitSwitches() {
        // Nothing is updated when the repository is absent or returns no switches.
        val benefitSwitches = uiConfigRepository?.benefitSwitchesOrNull() ?: return
        BenefitCenterSwitch.update(benefitSwitchesWithDebugForce(benefitSwitches))
    }

    // 记录最近成功的 pending key（最多保留 8 个）。
    private fun rememberSucceeded(key: String) {
        // Keeps the newest 8 keys in order, without removing duplicates. The list is top-level, so
        // every view model in the process shares it.
        succeededPendingKeys.update { (it + key).takeLast(8) }
    }

    // 仅 Buy 记录购买埋点。
    private fun trackBuy(target: BenefitPurchaseTarget, result: BenefitPurchaseTelemetryResult) {
        (target as? BenefitPurchaseTarget.Buy)?.let { trackBuy(it.sku.skuId, it.sku, result) }
    }

    // 查单恢复成功：仅 Buy 补记 recheck_success。
    private fun trackRecheckSuccess(p: BenefitPendingOrder) {
        if (p.kind != BenefitPendingKind.BUY) return
        // sku may be null when the SKU is in neither the catalog nor the snapshot.
        trackBuy(p.targetId, knownSku(p.targetId), BenefitPurchaseTelemetryResult.RECHECK_SUCCESS)
    }

    /**
     * A configured sink replaces BehaviorTracker completely.
     */
    private fun trackBuy(skuId: String, sku: BenefitSku?, result: BenefitPurchaseTelemetryResult) {
        val scene = benefitPurchaseTelemetryScene(skuId, sku, result)
        val sink = telemetrySink
        if (sink != null) {
            sink(scene)
            return
        }
        behaviorTracker?.emit(TelemetryPoint.PERSONALIZATION_SKIN_PURCHASE, scene = scene)
    }

    init {
        // 网络恢复时触发 pending 查单。
        backgroundScope.launch {
            // Without a monitor nothing is collected. Seeding wasOnline with the current value
            // means only a change from offline to online triggers a recheck.
            val monitor = networkMonitor ?: return@launch
            var wasOnline = monitor.isOnline.value
            monitor.isOnline.collect { online ->
                if (online && !wasOnline) {
                    pendingRecheck.onNetworkRestored()
                }
                wasOnline = online
            }
        }
        onAction<BenefitPurchaseAction.ChangeAppForeground> { foreground ->
            val resumed = foreground.foreground && !isAppForeground.value
            isAppForeground.value = foreground.foreground
            if (resumed) {
                pendingRecheck.onVisible(ReconnectRefreshPolicy.Trigger.Foreground)
            }
        }
        // —— Open：恢复当前账户的 pending key，刷新余额；有 pending 时后台查单。
        onAction<BenefitPurchaseAction.Open> {
            updateState { copy(pendingKey = readPending(pendingOwnerKey())?.key) }
            refreshBalance()
            // Runs in the background and waits for orderMutex like any order.
            if (readPending(pendingOwnerKey()) != null) backgroundScope.launch { recheckPending() }
        }

        onAction<BenefitPurchaseAction.RefreshBalance> {
            refreshBalance()
        }

        // —— 金币购买：预检通过后只打开确认，不调用 API。
        onAction<BenefitPurchaseAction.RequestBuy> { action ->
            if (passBuyChecks(action.sku)) updateState { copy(confirming = BenefitPurchaseTarget.Buy(action.sku)) }
        }

        // —— 直接兑换：预检通过后跳过确认，直接串行执行。
        onAction<BenefitPurchaseAction.Exchange> { action ->
            if (!passBuyChecks(action.sku)) return@onAction
            // The confirmation step is skipped. confirming is cleared and target is set at once.
            val buy = BenefitPurchaseTarget.Buy(action.sku)
            updateState { copy(confirming = null, target = buy) }
            // Read before launching. executeLocked compares it with succeededPendingKeys.
            val key = readPending(pendingOwnerKey())?.key
            backgroundScope.launch { orderMutex.withLock { executeLocked(buy, key) } }
        }

        // —— 使用卡：确认式入口；未登录先走登录。
        onAction<BenefitPurchaseAction.RequestActivate> { action ->
            if (state.value.isBusy) return@onAction
            // Activation skips the hidden-benefit and balance checks that passBuyChecks applies.
            if (!isLoggedIn()) {
                loginOverlay.show(LoginEvent.Generic("登录后即可用金币购买"))
                return@onAction
            }
            updateState { copy(confirming = BenefitPurchaseTarget.Activate(action.card, action.sku)) }
        }

        // —— Dismiss：取消待确认。
        onAction<BenefitPurchaseAction.Dismiss> {
            updateState { copy(confirming = null) }
        }

        // —— Confirm：用户确认后串行执行。
        onAction<BenefitPurchaseAction.Confirm> {
            // Needs a target waiting for confirmation and an idle state. The pending key is read
            // before launching, as in Exchange.
            val selected = state.value.confirming ?: return@onAction
            if (state.value.isBusy) return@onAction
            updateState { copy(confirming = null, target = selected) }
            val key = readPending(pendingOwnerKey())?.key
            backgroundScope.launch { orderMutex.withLock { executeLocked(selected, key) } }
        }
    }

    private companion object {
        /**
         * When the server reports a different card id than the one tapped, the message says
         * another card of the same kind is in use. Example: "a" tapped, "b" returned gives the
         * alternate message; a null id gives the standard one.
         */
        fun activateSuccessMessage(tappedCardId: String, responseCardId: String?): String =
            if (responseCardId != null && responseCardId != tappedCardId) {
                "这张还没开始，正在使用同类的另一张"
            } else {
                "已开始使用"
            }

        /**
         * HTTP errors get the "system busy" wording; all other errors get the "unstable network"
         * wording.
         */
        fun confirmingMessage(error: DomainError): String =
            if (error is DomainError.Network.Http) "系统繁忙，正在确认订单结果" else "网络不稳定，正在确认订单结果"

        fun failedMessage(kind: BenefitPendingKind): String =
            if (kind == BenefitPendingKind.BUY) "购买失败，金币未扣除" else "使用失败，请稍后再试"

        fun successMessage(kind: BenefitPendingKind): String =
            if (kind == BenefitPendingKind.BUY) "购买成功" else "已开始使用"
    }

    /**
     * The results of queryPending. Cleared means the record was removed without success. NoAnswer
     * keeps the record and carries a message. Unsettled.processing is true when the server knows
     * the order.
     */
    sealed interface PendingOutcome {
        data object Cleared : PendingOutcome

        data class NoAnswer(val message: String) : PendingOutcome

        data object Succeeded : PendingOutcome

        data class Unsettled(val processing: Boolean) : PendingOutcome
    }
}

// region 福利厅 · 购买 / 结果判定 / 错误文案
/** 确认阶段的重试延迟：0ms + 2s + 4s */
val BENEFIT_CONFIRM_DELAYS_MS: List<Long> = listOf(0L, 2_000L, 4_000L)

/** 本进程已购成功的 key */
internal val succeededPendingKeys: AtomicRef<List<String>> = atomic(emptyList())

/** 服务端业务码 → 拒单友好文案（未列出走服务端 message） */
val BENEFIT_REJECTION_MESSAGES: Map<Int, String> = mapOf(
    4210 to "金币不足，可前往任务中心获取",
    4311 to "该商品已下架",
    4312 to "已达到购买上限",
    4313 to "这张卡用不了，可能已使用或已过期",
    4314 to "当前人数较多，请稍后再试，金币未扣除",
    4315 to "操作太频繁，请稍后再试",
    4321 to "已永久拥有，无需重复购买"
)

/** 停售码；hint 用于按 description 文本识别停售 */
private val BENEFIT_SALE_PAUSED_CODES: Set<Int> = setOf(4318)
/**
 * Matched as substrings of the HTTP description.
 */
private val BENEFIT_SALE_PAUSED_HINTS: List<String> = listOf("暂停售卖", "暂停销售")

/** 诊断串：只标错误类型与 HTTP 码 */
internal fun DomainError.diagnostic(): String = when (this) {
    is DomainError.Network.Http -> "Http($code)"
    else -> this::class.simpleName ?: ""
}

/** 该权益是否已永久拥有（4321） */
fun DomainError.isAlreadyOwnedForever(): Boolean = this is DomainError.Network.Http && code == 4321

/**
 * 停售判定：
 * - HTTP 错误且 code 命中停售码 → true
 * - HTTP 错误且 description 含停售语 → true
 */
fun DomainError.isBenefitSalePaused(): Boolean {
    // Only HTTP errors qualify. The code is checked before the description text.
    if (this !is DomainError.Network.Http) return false
    if (code in BENEFIT_SALE_PAUSED_CODES) return true
    val desc = description.toString()
    return BENEFIT_SALE_PAUSED_HINTS.any { desc.contains(it) }
}

/**
 * “确定性拒单”判定：
 *  - 请求根本没送达 → true
 *  - 确知停售 → true
 *  - 其它 HTTP 拒单 → true（除 [isWriteResultUncertainHttpStatus] 未决写码）
 */
fun DomainError.isDefiniteRejection(): Boolean {
    // Apart from the request-never-sent check, a non-HTTP error is never definite. An HTTP error
    // is definite unless isWriteResultUncertainHttpStatus accepts its code.
    if (isBenefitRequestNotSent()) return true      // 请求根本没送达
    if (isBenefitSalePaused()) return true         // 确知停售
    // 写结果未决码仍不算确定性拒单
    return this is DomainError.Network.Http &&
        !isWriteResultUncertainHttpStatus(code)
}

/**
 * 无服务端答复：非 HTTP 的网络错误，不含 Unauthorized。
 */
fun DomainError.isNoServerAnswer(): Boolean =
    this is DomainError.Network &&
        this !is DomainError.Network.Http &&
        this != DomainError.Network.Unauthorized

/**
 * 请求从未送达：NoConnection（ResultUncertain 除外）与 DNS 失败。
 */
fun DomainError.isRequestNeverSent(): Boolean =
    when (this) {
        is DomainError.Network.NoConnection.ResultUncertain -> false   // 结果未决，不算未送达
        is DomainError.Network.NoConnection -> true
        is DomainError.Network.DNS -> true
        else -> false
    }

/** 金币不足（4210） */
fun DomainError.isShortOfCoins(): Boolean = this is DomainError.Network.Http && code == 4210

/** 拒单/失败文案映射 */
internal fun DomainError.rejectionMessage(kind: BenefitPendingKind): String {
    // Messages are chosen in this order: sale paused, request not sent (depends on the switches),
    // mapped code, usable server description, fallback.
    if (isBenefitSalePaused()) return "该商品已暂停售卖，金币未扣除"
    if (isBenefitRequestNotSent()) {
        // 购买时总闸或金币购买开关已关闭 → 按停售提示
        val switches = BenefitCenterSwitch.switches.value
        return if (
            kind == BenefitPendingKind.BUY &&
            (!switches.center || !switches.coinPurchase)
        ) {
            "该商品已暂停售卖，金币未扣除"
        } else {
            "暂未开放，请稍后再试"
        }
    }
    (this as? DomainError.Network.Http)?.code?.let { code ->
        BENEFIT_REJECTION_MESSAGES[code]?.let { return it }
    }
    // The description is used only if it is non-empty and contains neither "benefit." nor "http",
    // ignoring case. Example: code 4312 uses the mapped text. An unmapped code with a plain
    // description shows that description. An empty description gives the fallback.
    val body = (this as? DomainError.Network.Http)?.description?.trim().orEmpty()
    val userFacing = body.takeIf { it.isNotEmpty() && !it.contains("benefit.", true) && !it.contains("http", true) }
    return userFacing ?: if (kind == BenefitPendingKind.BUY) "购买失败，金币未扣除" else "使用失败，请稍后再试"
}

// endregion
