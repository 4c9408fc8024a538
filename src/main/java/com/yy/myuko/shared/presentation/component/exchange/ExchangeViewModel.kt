/*
 * Runs the coin-for-membership exchange screen. It loads plan groups and the coin balance, keeps
 * the group and plan selection consistent with fresh data, runs an optional rewarded-ad claim, and
 * submits exchanges with an idempotency key. Before each new submission it writes a pending record
 * owned by the logged-in user, or kept in an in-process store when no user is known, so an
 * exchange with an unknown outcome can later be settled by an order-status query. Submissions and
 * rechecks both take exchangeMutex, so they never work on the same pending record at once.
 * Rechecks start on load, open, return to foreground and offline-to-online changes, and a retry
 * policy repeats a recheck that got no answer.
 */
package com.yy.myuko.shared.presentation.component.exchange

import arrow.core.Either
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.usecase.RefreshMembershipUseCase
import com.yy.myuko.shared.domain.welfare.InMemoryPendingExchangeStore
import com.yy.myuko.shared.domain.welfare.PendingExchange
import com.yy.myuko.shared.domain.welfare.PendingExchangeStore
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.error.isDefiniteServerRejection
import com.yy.myuko.shared.domain.welfare.error.isNoServerAnswer
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import com.yy.myuko.shared.domain.welfare.model.toExchangePlanGroup
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import com.yy.myuko.shared.domain.welfare.usecase.GetExchangeOrderStatusUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWalletInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.SubscribeWithCoinsUseCase
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.taskRewardWithheldFlow
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import com.yy.myuko.shared.presentation.toast.toToastMessage
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** 最近已确认成功的 pending 兑换 key（进程内全局共享），用于拦截同 key 的重复提交。 */
private val succeededPendingKeys = atomic<List<String>>(emptyList())

/**
 * 付费会员兑换 ViewModel：用金币兑换会员套餐，并维护一笔结果未定的 pending 兑换，
 * 通过订单状态查询复核它的结论。
 */
class ExchangeViewModel(
    private val timings: ExchangeRecheckTimings = ExchangeRecheckTimings(),
) : AbsMviViewModel<ExchangeState, ExchangeAction, ExchangeEffect>(),
    KoinComponent {
    // Set to true whenever a balance arrives through updateData or the post-exchange refresh.
    private var isCoinBalanceKnown = false
    // Plan that was selected before the ad reward entry took over the selection. SelectAdReward
    // captures it only once, and restorePlanSelectionAfterAd reads it and resets it to null.
    private var planIdBeforeAdReward: String? = null
    // True after UpdateControlledData, when the host supplies plans and balance. Open, RefreshData
    // and the rejection path then skip their own loads, and a successful exchange only refreshes
    // membership. LoadData and UpdateData set it back to false.
    private var usesControlledData = false

    // These delegates resolve through Koin the first time they are read and fail if a binding is
    // missing, unlike the getOrNull lookups below.
    private val subscribeWithCoinsUseCase: SubscribeWithCoinsUseCase by inject()
    private val getExchangeOrderStatusUseCase: GetExchangeOrderStatusUseCase by inject()
    private val getVipPlansUseCase: GetVipPlansUseCase by inject()
    private val getVipCenterInfoUseCase: GetVipCenterInfoUseCase by inject()
    private val getWalletInfoUseCase: GetWalletInfoUseCase by inject()
    private val authRepository: AuthRepository by inject()
    private val membershipRepository: MembershipRepository by inject()
    private val refreshMembership: RefreshMembershipUseCase by inject()
    private val getTaskListUseCase: GetTaskListUseCase by inject()
    private val adTaskRewardRunner: AdTaskRewardRunner by inject()
    private val loginOverlay: LoginOverlay by inject()
    private val log = logger("ExchangeViewModel")

    /** 看广告领会员的领取是否在进行中，用 CAS 防止重复发起。 */
    private val adClaimInFlight = atomic(false)

    /** pending 兑换持久存储，DI 中没有此绑定时为 null。 */
    private val persistedPendingStore: PendingExchangeStore? by lazy {
        // getOrNull returns null when the binding is absent, and lazy defers the lookup until the
        // first pending read or write.
        getKoin().scopeRegistry.rootScope.getOrNull<PendingExchangeStore>()
    }

    /** 进程内 pending 兜底存储，未登录或无持久存储时使用。 */
    private val memoryPendingStore = InMemoryPendingExchangeStore()

    /** pending 归属查询用，仅读 loginState，DI 中没有此绑定时为 null。 */
    private val pendingOwnerAuth: AuthRepository? by lazy {
        // Because this lookup is optional, a missing binding makes pendingOwnerKey return null,
        // and every pending record then goes to the in-memory store.
        getKoin().scopeRegistry.rootScope.getOrNull<AuthRepository>()
    }

    /** 网络探测，DI 中没有此绑定时为 null，此时视为在线。 */
    private val networkMonitor: DownloadNetworkMonitor? by lazy {
        // Read by the recheck policy's online check and by the reconnect collector in init.
        getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>()
    }

    // Held by both executeExchangeLocked and recheckPendingExchange, so a submit and a recheck
    // never read, query and clear the same pending record concurrently.
    private val exchangeMutex = Mutex()
    // True only while queryPendingExchange is waiting on the order-status call. The recheck policy
    // reads it so it does not start a second check.
    private val pendingCheckInFlight = atomic(false)
    // Starts as foreground. ChangeAppForeground updates it, and the policy reads it as its
    // visibility condition.
    private val isAppForeground = atomic(true)

    /** pending 复核的重试策略：在线、前台、存在 pending 且无复核进行中时执行 [recheckPendingExchange]。 */
    private val pendingRecheck by lazy {
        // The last two arguments come from the injected timings, so tests can shorten the backoff
        // and retry intervals. The recheck lambda returns false when the query gets no answer,
        // which marks a recheck that has to be repeated.
        ReconnectRefreshPolicy(
            "exchange_pending",
            backgroundScope,
            { networkMonitor?.isOnline?.value ?: true },
            { isAppForeground.value },
            { readPending(pendingOwnerKey()) != null },
            { pendingCheckInFlight.value },
            { recheckPendingExchange() },
            { line -> log.i { line } },
            timings.networkBackoffMs,
            timings.visibleRetryMs,
        )
    }

    // This is only the starting value; the withheld-slot collector in init overwrites it on every
    // emission.
    override val initialState: ExchangeState =
        ExchangeState(isRewardedAdAvailable = adTaskRewardRunner.isRewardedAdAvailable())

    init {
        // 广告领取入口：跟随任务奖励广告槽是否被占用。
        backgroundScope.launch {
            // Either reference may be null when its binding is absent; both are passed as they are
            // to taskRewardWithheldFlow.
            val managerRef = getKoin().scopeRegistry.rootScope.getOrNull<AdvertisingState>()
            val memoRef = getKoin().scopeRegistry.rootScope.getOrNull<TaskRewardSlotMemo>()
            // A withheld slot hides the ad claim entry (isRewardedAdAvailable = false), and a free
            // slot shows it again.
            taskRewardWithheldFlow(managerRef, memoRef).collect { withheld ->
                updateState { it.copy(isRewardedAdAvailable = !withheld) }
            }
        }
        // 网络从离线恢复在线时复核 pending。
        backgroundScope.launch {
            // Without a monitor nothing watches for reconnects, and the policy treats the device
            // as online.
            val monitor = networkMonitor ?: return@launch
            // Seeded with the current value, so only a real change from false to true launches a
            // recheck; repeated true emissions do nothing.
            var wasOnline = monitor.isOnline.value
            monitor.isOnline.collect { online ->
                if (online && !wasOnline) {
                    launchPendingRecheck()
                }
                wasOnline = online
            }
        }
        // 生命周期：切回前台时触发 pending 复核。
        actionHandlers[ExchangeAction.ChangeAppForeground::class] = { action ->
            val becameForeground = action.foreground && !isAppForeground.value
            isAppForeground.value = action.foreground
            if (becameForeground) {
                // Fires only on a change from background to foreground; for example, false
                // followed by true triggers it, while true followed by true does not.
                pendingRecheck.onVisible(ReconnectRefreshPolicy.Trigger.Foreground)
            }
        }

        // ── Controlled legacy intents ──
        actionHandlers[ExchangeAction.LoadData::class] = {
            usesControlledData = false
            loadExchangeData(isRefresh = false)
            launchPendingRecheck()
        }
        // Picks the group for the requested level when it has plans, otherwise the default group,
        // otherwise keeps the current selection. The plan becomes the first plan of the chosen
        // group. The pending key shown in the UI is re-read from the store.
        actionHandlers[ExchangeAction.Open::class] = { action ->
            updateState { current ->
                val preferredGroup =
                    action.preferredLevelId?.let { levelId ->
                        current.exchangeGroups.firstOrNull { it.levelId == levelId && it.plans.isNotEmpty() }
                    }
                val defaultGroup =
                    defaultGroupKey(current.exchangeGroups, current.currentLevelId)?.let { key ->
                        current.exchangeGroups.firstOrNull { it.key == key }
                    }
                val targetGroup = preferredGroup ?: defaultGroup
                // If neither a preferred nor a default group is found, both the group key and the
                // plan id stay as they were.
                val targetKey = targetGroup?.key ?: current.selectedGroupKey
                val targetPlanId =
                    targetGroup?.plans?.firstOrNull()?.id
                        ?: current.selectedPlanId
                val pending = readPending(pendingOwnerKey())
                current.copy(
                    selectedGroupKey = targetKey,
                    preferredLevelId = action.preferredLevelId,
                    isAdRewardSelected = false,
                    selectedPlanId = targetPlanId,
                    pendingExchangeKey = pending?.key,
                )
            }
            if (!usesControlledData) {
                // This refresh calls updateData without a level argument, so the selection just
                // made survives as long as the group and plan still exist.
                loadExchangeData(isRefresh = true)
            }
            launchPendingRecheck()
        }
        actionHandlers[ExchangeAction.RefreshData::class] = {
            if (!usesControlledData) {
                loadExchangeData(isRefresh = true)
            }
        }
        // Falls back to the stored preferredLevelId, so each push reapplies the preferred group
        // and its first plan.
        actionHandlers[ExchangeAction.UpdateData::class] = { action ->
            usesControlledData = false
            updateData(
                groups = action.groups,
                coinBalance = action.coinBalance,
                currentLevelId = action.currentLevelId,
                preferredLevelId = action.preferredLevelId ?: state.value.preferredLevelId,
            )
        }
        // No level ids are passed here, so the current level is kept and the selection only
        // changes if it no longer exists in the new groups.
        actionHandlers[ExchangeAction.UpdateControlledData::class] = { action ->
            usesControlledData = true
            updateData(
                groups = action.groups,
                coinBalance = action.coinBalance,
            )
        }

        // ── Controlled user intents ──
        actionHandlers[ExchangeAction.SelectGroup::class] = { action ->
            val newPlans =
                state.value.exchangeGroups
                    .firstOrNull { it.key == action.key }
                    ?.plans
            updateState {
                // Changing the group always resets the plan to that group's first plan. An unknown
                // key leaves no plan selected.
                it.copy(
                    selectedGroupKey = action.key,
                    isAdRewardSelected = false,
                    selectedPlanId = newPlans?.firstOrNull()?.id,
                )
            }
        }
        actionHandlers[ExchangeAction.SelectPlan::class] = { action ->
            updateState { it.copy(isAdRewardSelected = false, selectedPlanId = action.planId) }
        }
        // Ignored when there is no visible reward or the reward is exhausted.
        actionHandlers[ExchangeAction.SelectAdReward::class] = {
            if (state.value.visibleAdReward != null && !state.value.isAdRewardExhausted) {
                // The previous plan is captured only on the first selection, because
                // selectedPlanId is already null on later taps and would overwrite it.
                if (!state.value.isAdRewardSelected) {
                    planIdBeforeAdReward = state.value.selectedPlanId
                }
                updateState { it.copy(isAdRewardSelected = true, selectedPlanId = null) }
            }
        }
        // Skipped while a claim is already shown as running; logged-out users get the login
        // overlay instead of an ad.
        actionHandlers[ExchangeAction.WatchAdReward::class] = {
            if (state.value.visibleAdReward != null &&
                !state.value.isAdRewardExhausted &&
                !state.value.isClaimingAdReward
            ) {
                if (authRepository.loginState.value !is LoginState.LoggedIn) {
                    loginOverlay.show(LoginEvent.Generic("登录后即可领取会员"))
                } else if (adClaimInFlight.compareAndSet(false, true)) {
                    updateState { it.copy(isClaimingAdReward = true) }
                    backgroundScope.launch {
                        try {
                            // visibleAdReward is read again inside the coroutine; if it has become
                            // null no ad runs, but the finally block still resets the claim state.
                            state.value.visibleAdReward?.let {
                                adTaskRewardRunner.run(AdTaskCode.WatchAdGetVip).collect {}
                            }
                        } finally {
                            // The finally block clears the flag and restores the selection even if
                            // runTaskReward throws. The quota refresh below runs only when the
                            // reward run returns normally.
                            adClaimInFlight.value = false
                            restorePlanSelectionAfterAd()
                        }
                        refreshAdRewardQuota()
                    }
                }
            }
        }
        // Opens the dialog only when the plan is affordable; for example, a cost of 500 with a
        // balance of 499 does nothing.
        actionHandlers[ExchangeAction.ConfirmExchange::class] = {
            val plan = state.value.selectedPlan
            if (plan != null && plan.cost <= state.value.coinBalance) {
                updateState { it.copy(showConfirmDialog = true) }
            }
        }
        actionHandlers[ExchangeAction.DismissConfirmDialog::class] = {
            updateState { it.copy(showConfirmDialog = false) }
        }
        // isExchanging is set synchronously before the launch, so a second tap is ignored. The
        // pending key is captured now, before the wait for the mutex, so the locked step can tell
        // whether another flow settled that pending record in the meantime.
        actionHandlers[ExchangeAction.ExecuteExchange::class] = {
            val plan = state.value.selectedPlan
            if (plan != null && !state.value.isExchanging) {
                updateState { it.copy(isExchanging = true, showConfirmDialog = false) }
                val pendingKeyBeforeExchange = readPending(pendingOwnerKey())?.key
                backgroundScope.launch {
                    exchangeMutex.withLock {
                        executeExchangeLocked(plan.id, pendingKeyBeforeExchange)
                    }
                }
            }
        }
    }

    /**
     * 默认选中的会员组 key：优先与有效等级对应且有套餐的组，否则取第一个有套餐的组。
     */
    private fun defaultGroupKey(
        groups: List<ExchangePlanGroup>,
        effectiveLevelId: String?,
    ): String? {
        // An empty list is used when the catalog has not loaded; resolveDefaultExchangeLevelId
        // receives a blank level as null.
        val paidLevels = membershipRepository.catalog.value?.paidLevels().orEmpty()
        val effLevel =
            resolveDefaultExchangeLevelId(
                effectiveLevelId?.takeIf { it.isNotBlank() },
                paidLevels,
            )
        // Example: if the resolved level's group has no plans, the first group that has any plans
        // wins; if no group has plans, the result is null.
        return groups.firstOrNull { it.levelId == effLevel && it.plans.isNotEmpty() }?.key
            ?: groups.firstOrNull { it.plans.isNotEmpty() }?.key
    }

    /** 已登录态 userId，作为 pending 存储的归属键；未登录 → null。 */
    private fun pendingOwnerKey(): String? =
        (pendingOwnerAuth?.loginState?.value as? LoginState.LoggedIn)?.userId
            ?.takeIf { it.isNotBlank() }

    /** 按 userId 选 pending 存储：有 userId → 持久存储（缺失时退回内存）；null → 进程内存储。 */
    private fun pendingStoreFor(userId: String?): PendingExchangeStore =
        if (userId != null) {
            // A logged-in user gets the persisted store when it is bound, and the memory store
            // otherwise.
            persistedPendingStore ?: memoryPendingStore
        } else {
            memoryPendingStore
        }

    // A null user id always maps to the same fixed key, so all logged-out exchanges share the
    // in-memory store's entry for that key.
    private fun readPending(userId: String?): PendingExchange? = pendingStoreFor(userId).read(userId ?: "")

    private fun writePending(
        userId: String?,
        pending: PendingExchange,
    ) {
        pendingStoreFor(userId).write(userId ?: "", pending)
    }

    private fun clearPending(
        userId: String?,
        outTradeNo: String,
    ) {
        pendingStoreFor(userId).clear(userId ?: "", outTradeNo)
    }

    /** pending 当前已存活时长（ms），基于注入的 [timings.nowMs]，用于 TTL 判定。 */
    private fun pendingAgeMs(pending: PendingExchange): Long = (timings.nowMs() - pending.createdAtMs).coerceAtLeast(0L)

    /** pending 经订单状态查询得到的结论。 */
    internal sealed interface PendingOutcome {
        /** 订单已成功（status=1），pending 已清。 */
        data object Succeeded : PendingOutcome

        /** 订单未给出结论，pending 保留；[processing] 表示订单已被找到。 */
        data class Unsettled(
            val processing: Boolean,
        ) : PendingOutcome

        /** 订单已关闭（status=2）或 pending 已过期，pending 已清。 */
        data object Cleared : PendingOutcome

        /** 查询失败，结论不定，pending 保留。 */
        data class NoAnswer(
            val message: String,
        ) : PendingOutcome
    }

    // This is a quick check without the lock; recheckPendingExchange reads the record again under
    // the mutex.
    private fun launchPendingRecheck() {
        if (readPending(pendingOwnerKey()) == null) return
        backgroundScope.launch { recheckPendingExchange() }
    }

    /**
     * 在 [exchangeMutex] 内执行一次兑换：先处理已有的 pending，再用（复用或新建的）幂等 key 提交。
     */
    @OptIn(ExperimentalUuidApi::class)
    private suspend fun executeExchangeLocked(
        planId: String,
        pendingKeyBeforeExchange: String?,
    ) {
        // The owner is read again under the lock, so a login change while waiting on the mutex is
        // taken into account.
        val operatorKey = pendingOwnerKey()
        val existing = readPending(operatorKey)

        // 发起前看到的 pending 已被其他流程确认成功：不再重复提交。
        if (pendingKeyBeforeExchange != null &&
            existing?.key != pendingKeyBeforeExchange &&
            succeededPendingKeys.value.contains(pendingKeyBeforeExchange)
        ) {
            updateState { it.copy(isExchanging = false, pendingExchangeKey = existing?.key) }
            return
        }

        var reusedKey: String? = null
        if (existing != null) {
            when (val outcome = queryPendingExchange(operatorKey, existing)) {
                PendingOutcome.Succeeded -> {
                    rememberSucceeded(existing.key)
                    // The message depends on whether the settled order was for the plan tapped now
                    // or for an earlier plan.
                    finishExchangeSuccess(if (existing.planId == planId) "兑换成功" else "上一笔兑换已成功")
                    return
                }

                is PendingOutcome.NoAnswer -> {
                    // The order status is unknown, so nothing new is submitted; the record is kept
                    // and the user sees the query's message.
                    updateState { it.copy(isExchanging = false, pendingExchangeKey = existing.key) }
                    poseEffect(ExchangeEffect.ShowMessage(outcome.message))
                    return
                }

                // A closed or expired record has already been cleared, so a fresh key is generated
                // below.
                PendingOutcome.Cleared -> Unit

                is PendingOutcome.Unsettled -> {
                    if (existing.planId == planId) {
                        // 同一套餐重试：沿用原 key，由服务端幂等兜底。
                        reusedKey = existing.key
                    } else {
                        // For a different plan, the tap is blocked if the old order was found or
                        // the record is younger than settleMs. For example, with settleMs at 30000
                        // a 10000 ms old record blocks the tap, while an older one that the server
                        // has not found is dropped.
                        if (outcome.processing || pendingAgeMs(existing) < timings.settleMs) {
                            updateState { it.copy(isExchanging = false, pendingExchangeKey = existing.key) }
                            poseEffect(ExchangeEffect.ShowMessage("上一笔兑换结果确认中，请稍后再试"))
                            return
                        }
                        clearPending(operatorKey, existing.key)
                    }
                }
            }
        }

        // A reused key is not rewritten, so createdAtMs still counts from the first attempt and
        // the ttlMs expiry still applies to it.
        val exchangeKey = reusedKey ?: Uuid.random().toString()
        if (reusedKey == null) {
            // The record is written before the network call, so a timeout or a lost answer still
            // leaves something for a later recheck to settle.
            writePending(operatorKey, PendingExchange(exchangeKey, planId, timings.nowMs()))
        }
        // Only for a duplicate or a granted payload is the record cleared and success reported,
        // since a duplicate means the server already processed this key.
        updateState { it.copy(pendingExchangeKey = exchangeKey) }

        when (val result = subscribeWithCoinsUseCase(planId, exchangeKey)) {
            is Either.Right -> {
                val payload = result.value
                // Neither granted nor duplicate: the record and pendingExchangeKey stay set, and a
                // later recheck reports the outcome.
                if (!payload.vipGranted && !payload.duplicate) {
                    updateState { it.copy(isExchanging = false) }
                    poseEffect(ExchangeEffect.ShowMessage("兑换处理中，请稍后查看兑换结果"))
                } else {
                    clearPending(operatorKey, exchangeKey)
                    finishExchangeSuccess(payload.message)
                }
            }

            is Either.Left -> {
                val error = result.value
                // The classification of the error decides both whether the record is dropped and
                // which message is shown.
                val definiteRejection = error.isDefiniteServerRejection()
                // 服务端明确拒绝则无副作用，清掉 pending；否则结局不定，保留 pending 待复核。
                if (definiteRejection) {
                    clearPending(operatorKey, exchangeKey)
                }
                updateState {
                    it.copy(isExchanging = false, pendingExchangeKey = if (!definiteRejection) exchangeKey else null)
                }
                // A rejection, or a network failure with no server answer, shows that error's own
                // toast; any other error shows the generic exchange timeout message.
                val message =
                    when {
                        definiteRejection -> error.toToastMessage("Exchange.subscribe")
                        error is WelfareError.NetworkFailed && error.isNoServerAnswer() ->
                            error.toToastMessage("Exchange.subscribe")
                        else -> WelfareError.ExchangeTimeout.message
                    }
                poseEffect(ExchangeEffect.ShowMessage(message))
                // After a rejection, plans and balance may be stale, so they are reloaded with the
                // selection reset to the defaults.
                if (definiteRejection && !usesControlledData) {
                    loadExchangeData(isRefresh = true, restoreSelection = true)
                }
            }
        }
    }

    // Clears the pending key in the UI first, so the screen stops showing a confirmation in
    // progress before the refresh finishes.
    private suspend fun finishExchangeSuccess(message: String) {
        updateState { it.copy(isExchanging = false, pendingExchangeKey = null) }
        if (usesControlledData) {
            refreshMembership()
        } else {
            var latestInfo: VipCenterInfo? = null
            // The vip center fetch runs inside refreshMembership.withFetch; the result is captured
            // in latestInfo so it can be applied afterwards.
            refreshMembership.withFetch {
                val result = getVipCenterInfoUseCase(true)
                result.onLeft { error ->
                    log.w { "兑换后刷新会员信息失败，沿用已有余额：${error.message}" }
                }
                result.getOrNull()?.also { latestInfo = it }
            }
            // Balance and level change only when the fetch succeeded, and a blank level from the
            // server keeps the existing one.
            latestInfo?.let { info ->
                isCoinBalanceKnown = true
                updateState { current ->
                    current.copy(
                        currentLevelId = info.currentLevelId.takeIf { it.isNotBlank() } ?: current.currentLevelId,
                        coinBalance = info.coinBalance,
                    )
                }
            }
        }
        poseEffect(ExchangeEffect.ExchangeSuccess(message))
    }

    // ── 内部加载逻辑（供事件处理与页面级主动刷新复用）──

    /**
     * 拉取兑换套餐与余额。加载中不重复发起；[isRefresh] 为 false 且已有数据时跳过。
     */
    private fun loadExchangeData(
        isRefresh: Boolean,
        restoreSelection: Boolean = false,
    ) {
        // Example: LoadData while groups are already present returns at once. A refresh during a
        // load is dropped, because isLoading is set before the coroutine starts.
        val currentState = state.value
        if (currentState.isLoading) return
        if (!isRefresh && currentState.exchangeGroups.isNotEmpty()) return
        // A guest has no wallet or plans to load (both need a session); asking would only show 登录状态已失效.
        if (authRepository.loginState.value !is LoginState.LoggedIn) return
        updateState { it.copy(isLoading = true) }

        backgroundScope.launch {
            // A wallet failure gives a null balance, which falls back to the balance captured when
            // the load began.
            val balance = getWalletInfoUseCase(isRefresh).getOrNull()?.coinBalance
            getVipPlansUseCase(isRefresh).fold(
                ifLeft = { error ->
                    updateState { it.copy(isLoading = false) }
                    poseEffect(ExchangeEffect.ShowMessage(error.message))
                },
                ifRight = { plans ->
                    val groups = plans.groups.map { it.toExchangePlanGroup() }
                    if (restoreSelection) {
                        // Clearing the selection makes updateData choose the default group and its
                        // first plan.
                        updateState { it.copy(selectedGroupKey = null, selectedPlanId = null) }
                    }
                    updateData(groups, balance ?: currentState.coinBalance)
                },
            )
        }
    }

    /**
     * 统一更新套餐数据、余额、当前等级，并处理选中状态自愈。
     * [currentLevelId] 为 null 时沿用当前 state。
     */
    private fun updateData(
        groups: List<ExchangePlanGroup>,
        coinBalance: Long,
        currentLevelId: String? = null,
        preferredLevelId: String? = null,
    ) {
        // Precedence: a preferred level with a matching group wins, then the default group, then
        // the old group if it still exists. Without a preferred level, the old group is kept if
        // present, else the default is used.
        isCoinBalanceKnown = true
        val selectedPlanId = state.value.selectedPlanId
        val selectedGroupKey = state.value.selectedGroupKey
        val levelId = currentLevelId ?: state.value.currentLevelId
        val preferredGroupKey =
            preferredLevelId?.let { id ->
                groups.firstOrNull { it.levelId == id && it.plans.isNotEmpty() }?.key
            }
        // The old plan is checked against every group, not only the chosen one, so it is kept
        // whenever it still exists somewhere.
        val hasSelectedPlan = groups.flatMap { it.plans }.any { it.id == selectedPlanId }
        val hasSelectedGroup = groups.any { it.key == selectedGroupKey }
        val defaultKey = defaultGroupKey(groups, levelId)
        val groupKey =
            when {
                preferredLevelId != null -> preferredGroupKey ?: defaultKey ?: selectedGroupKey.takeIf { hasSelectedGroup }
                !hasSelectedGroup -> defaultKey
                else -> selectedGroupKey
            }
        val firstPlanId =
            groupKey?.let { key ->
                groups.firstOrNull { it.key == key }?.plans?.firstOrNull()?.id
            }
        // Example: with preferred level 3 that has a group with plans, that group and its first
        // plan are selected even if the user had picked another plan.
        val planId = if (preferredLevelId != null || !hasSelectedPlan) firstPlanId else selectedPlanId
        updateState {
            it.copy(
                exchangeGroups = groups,
                selectedGroupKey = groupKey,
                currentLevelId = levelId,
                preferredLevelId = preferredLevelId ?: state.value.preferredLevelId,
                selectedPlanId = planId,
                coinBalance = coinBalance,
                isLoading = false,
                isAdRewardExhausted = false,
            )
        }
    }

    /** 看广告领取后刷新广告领会员入口与次数。 */
    private fun refreshAdRewardQuota() {
        // Nothing is fetched when the ad slot is withheld.
        if (!state.value.isRewardedAdAvailable) return
        backgroundScope.launch {
            when (val result = getTaskListUseCase(forceRefresh = true)) {
                is Either.Right -> {
                    val paidLevels = membershipRepository.catalog.value?.paidLevels()
                    // resolveExchangeAdReward receives an empty list when the catalog is not
                    // loaded; a failed fetch leaves the existing adReward untouched.
                    val reward = resolveExchangeAdReward(result.value.tasks, paidLevels.orEmpty())
                    updateState { it.copy(adReward = reward) }
                }

                is Either.Left -> {
                    log.w { "看广告后刷新看视频领会员次数失败，沿用已有入口：${result.value.message}" }
                }
            }
        }
    }

    /** 退出广告领取后恢复之前选中的套餐（套餐仍存在时）。 */
    private fun restorePlanSelectionAfterAd() {
        // The saved plan is read and reset together, so a later claim never restores a stale plan.
        val planId = planIdBeforeAdReward
        planIdBeforeAdReward = null
        // The saved plan is restored only if it is still in exchangePlans; otherwise the current
        // selection stays, which is null after SelectAdReward.
        updateState { current ->
            current.copy(
                isAdRewardSelected = false,
                selectedPlanId =
                    planId?.takeIf { id -> current.exchangePlans.any { it.id == id } }
                        ?: current.selectedPlanId,
                isClaimingAdReward = false,
            )
        }
    }

    private fun rememberSucceeded(key: String) {
        // Keeps only the newest 8 keys; adding a ninth drops the oldest. The atomic update retries
        // if another caller changes the list at the same time.
        succeededPendingKeys.update { (it + key).takeLast(SUCCEEDED_PENDING_KEEP) }
    }

    /**
     * 查询一笔 pending 的订单状态并分类；成功、关闭或过期时清掉 pending。
     * status=1 → 成功，status=2 → 已关闭，超过 [ExchangeRecheckTimings.ttlMs] 仍无结论 → 清除。
     */
    private suspend fun queryPendingExchange(
        operatorKey: String?,
        pending: PendingExchange,
    ): PendingOutcome {
        // Expiry is judged from the record's age when the query starts, using timings.nowMs.
        val expired = pendingAgeMs(pending) >= timings.ttlMs
        // The flag is cleared in finally, so a thrown query never leaves the policy thinking a
        // check is still running.
        pendingCheckInFlight.value = true
        val result =
            try {
                getExchangeOrderStatusUseCase(pending.key)
            } finally {
                pendingCheckInFlight.value = false
            }
        return when (result) {
            is Either.Right -> {
                val status = result.value
                when {
                    // A found order with status 1 counts as success even when the record has
                    // expired, and with status 2 it counts as closed.
                    status.found && status.status == 1 -> {
                        clearPending(operatorKey, pending.key)
                        PendingOutcome.Succeeded
                    }

                    status.found && status.status == 2 -> {
                        clearPending(operatorKey, pending.key)
                        PendingOutcome.Cleared
                    }

                    // Expired with no final status: the record is dropped rather than kept
                    // forever.
                    expired -> {
                        log.w { "exchange_pending expired, found=${status.found} status=${status.status} -> clear" }
                        clearPending(operatorKey, pending.key)
                        PendingOutcome.Cleared
                    }

                    else -> PendingOutcome.Unsettled(processing = status.found)
                }
            }

            is Either.Left -> {
                val err = result.value
                // A query with no server answer keeps the record even when it has expired, since
                // the order may still exist.
                if (err.isNoServerAnswer()) {
                    PendingOutcome.NoAnswer(WelfareError.ExchangeTimeout.message)
                } else if (expired) {
                    log.w { "exchange_pending expired, status query error=${err.message} -> clear" }
                    clearPending(operatorKey, pending.key)
                    PendingOutcome.Cleared
                } else {
                    // Other errors clear the record only once it has expired; before that they
                    // keep it and report the error's message.
                    PendingOutcome.NoAnswer(err.message)
                }
            }
        }
    }

    /**
     * 在 [exchangeMutex] 内复核当前 pending；返回 false 表示查询无应答、需稍后重试。
     */
    private suspend fun recheckPendingExchange(): Boolean =
        exchangeMutex.withLock {
            // The owner and record are read under the mutex, so a submit that just finished is
            // seen.
            val operatorKey = pendingOwnerKey()
            val pending = readPending(operatorKey)
            if (pending == null) {
                // No record left: the UI key is cleared and the recheck counts as done.
                updateState { it.copy(pendingExchangeKey = null) }
                return@withLock true
            }
            val outcome = queryPendingExchange(operatorKey, pending)
            log.i { "exchange_pending recheck outcome=${outcome::class.simpleName}" }
            when (outcome) {
                PendingOutcome.Succeeded -> {
                    rememberSucceeded(pending.key)
                    // A recheck that finds success refreshes balance and membership just like a
                    // direct success.
                    finishExchangeSuccess("上一笔兑换已成功")
                    true
                }

                PendingOutcome.Cleared -> {
                    updateState { it.copy(pendingExchangeKey = null) }
                    true
                }

                is PendingOutcome.Unsettled -> {
                    // Unsettled still returns true, so only a query without an answer (false
                    // below) is retried by the policy.
                    updateState { it.copy(pendingExchangeKey = pending.key) }
                    true
                }

                is PendingOutcome.NoAnswer -> {
                    updateState { it.copy(pendingExchangeKey = pending.key) }
                    false
                }
            }
        }

    private companion object {
        /** 进程内记住的已确认成功 pending key 数量上限。 */
        const val SUCCEEDED_PENDING_KEEP = 8
    }
}
