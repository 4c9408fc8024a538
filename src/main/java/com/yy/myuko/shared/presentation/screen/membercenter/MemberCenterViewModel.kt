/*
 * Drives the member center screen through a FlowRedux state machine whose first state is built
 * synchronously from cached catalog and welfare snapshot data. Collectors on login state, catalog
 * and profile keep that state current, and a session switch rebuilds it from the cache and, when
 * logged in, sets isLoading. While isLoading holds, one load per authSessionKey fetches fresh
 * data, applies it only if the key still matches, and bumps loadCompletedCount.
 * RefreshFromStaleBar dispatches Load and waits on that counter before emitting a success or
 * failure effect. ReconnectRefreshPolicy sends that action when the network comes back while the
 * screen is resumed and the data is stale.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.profile.model.UserProfile
import co.touchlab.kermit.Logger
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.membership.MembershipIconPrefetcher
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipTierFallbackLog
import com.yy.myuko.shared.domain.membership.model.deriveCurrentMembership
import com.yy.myuko.shared.domain.membership.usecase.GetMembershipCatalogUseCase
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import com.yy.myuko.shared.domain.welfare.model.displayTiers
import com.yy.myuko.shared.domain.welfare.model.parseVipExpireTime
import com.yy.myuko.shared.domain.welfare.model.toExchangePlanGroup
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWelfarePageSnapshotUseCase
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** 会员信息当前是否处于登录态。 */
internal fun LoginState.isLoggedIn(): Boolean = this is LoginState.LoggedIn

/** 登录主体 key。 */
private fun memberCenterSessionKey(loginState: LoginState): String {
    // Each user id gets its own key, so switching accounts always changes the key. For example,
    // userId "42" gives "logged-in:42", and a null userId gives "logged-in:" with nothing after
    // it.
    return when (loginState) {
        LoginState.Unknown -> "unknown"
        LoginState.LoggedOut -> "logged-out"
        is LoginState.LoggedIn -> "logged-in:${loginState.userId.orEmpty()}"
    }
}

/** 已登录用户资料对应的登录主体 key。 */
private fun memberCenterSessionKey(profile: UserProfile): String = "logged-in:${profile.id}"

/** 仅在尚未加载内容且会话 key 一致时，用缓存补丁填充状态。 */
internal fun MemberCenterState.withCachedSeed(sessionKey: String, patch: MemberCenterLoadPatch): MemberCenterState {
    // The seed never overwrites content that is already loaded, and never applies to a different
    // account's key. Each null field in the patch keeps the current value.
    if (hasLoadedContent || authSessionKey != sessionKey) return this
    return copy(
        hasLoadedContent = true,
        catalog = patch.catalog ?: catalog,
        membership = patch.membership ?: membership,
        coinBalance = patch.coinBalance ?: coinBalance,
        membershipTiers = patch.membershipTiers ?: membershipTiers,
        exchangeGroups = patch.exchangeGroups ?: exchangeGroups,
    )
}

/**
 * 会员中心 ViewModel（FlowRedux）。
 */
class MemberCenterViewModel(
    private val networkDebounceMs: Long = 800L,
    private val networkBackoffMs: List<Long> = ReconnectRefreshPolicy.DEFAULT_NETWORK_BACKOFF_MS,
) : StateMachineMviViewModel<MemberCenterState, Any, MemberCenterEffect>(),
    KoinComponent {

    private val authRepository: AuthRepository by inject()

    private val membershipRepository: MembershipRepository by inject()

    private val getMembershipCatalogUseCase: GetMembershipCatalogUseCase by inject()

    private val getVipCenterInfoUseCase: GetVipCenterInfoUseCase by inject()

    private val getVipPlansUseCase: GetVipPlansUseCase by inject()

    private val profileRepository: ProfileRepository by inject()

    private val getUserProfileUseCase: GetUserProfileUseCase by inject()

    /**
     * Resolved lazily with getOrNull, so this is null when no such use case is registered. In that
     * case both seed readers return null for logged-in users.
     */
    private val getWelfarePageSnapshotUseCase: GetWelfarePageSnapshotUseCase? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull<GetWelfarePageSnapshotUseCase>()
    }

    internal val loginOverlay: LoginOverlay by inject()

    private val membershipIconPrefetcher: MembershipIconPrefetcher by inject()

    private val log: Logger = logger("MemberCenterViewModel")

    /**
     * When no monitor is registered, the reconnect listener in init exits at once, and the policy
     * treats the device as online.
     */
    private val networkMonitor: DownloadNetworkMonitor? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>()
    }

    /**
     * Starts true, so reconnect refreshes are allowed before onScreenResumed is first called.
     */
    private val isScreenResumed = atomic(true)

    /**
     * stale bar 重试进行中。
     */
    internal val staleBarRetryPending = atomic(false)

    /**
     * Built on first use. Its refresh lambda only dispatches RefreshFromStaleBar and returns true
     * without waiting for the result. shouldRefresh and isRefreshing read the live state each time
     * they are asked.
     */
    private val reconnectRefresh by lazy {
        ReconnectRefreshPolicy(
            label = "member_center",
            scope = backgroundScope,
            isOnline = { networkMonitor?.isOnline?.value ?: true },
            isForeground = { isScreenResumed.value },
            shouldRefresh = { state.value.isAccountDataStale },
            isRefreshing = { state.value.isLoading },
            refresh = {
                dispatchAction(MemberCenterAction.RefreshFromStaleBar)
                true
            },
            log = { line -> log.i { line } },
            backoffRetryMs = networkBackoffMs,
        )
    }

    init {
        // 启动预热：目录已有缓存时预解码会员图标
        membershipRepository.catalog.value?.let { cached ->
            backgroundScope.launch {
                // A failed prefetch is swallowed so it cannot end backgroundScope.
                runCatching { membershipIconPrefetcher.prefetch(cached) }
            }
        }
        // 监听网络在线状态变化，交给重连策略处理
        backgroundScope.launch {
            val monitor = networkMonitor ?: return@launch
            // Seeded with the current value, so the first collected emission is not treated as a
            // change. Only a transition from offline to online calls onNetworkRestored.
            var previousOnline = monitor.isOnline.value
            monitor.isOnline.collect { isOnline ->
                if (isOnline && !previousOnline) {
                    reconnectRefresh.onNetworkRestored()
                }
                previousOnline = isOnline
            }
        }
    }

    override val initialize: FlowReduxStateMachineFactory<MemberCenterState, Any>.() -> Unit = {
        initializeWith {
            val session = authRepository.loginState.value
            val key = memberCenterSessionKey(session)
            val base = MemberCenterState(
                isLoggedIn = session.isLoggedIn(),
                authSessionKey = key,
                catalog = membershipRepository.catalog.value,
            )
            // Uses the non-suspending peek because initializeWith must return a state immediately.
            // With no seed, the screen starts from the bare base state.
            peekCachedSeed(session)?.let { seed -> base.withCachedSeed(key, seed) } ?: base
        }
    }

    override val spec: FlowReduxBuilder<MemberCenterState, Any>.() -> Unit = {
        inState<MemberCenterState> {
            // ── 长生命周期外部 Flow（Auth / MembershipRead / Profile）─────────────────
            collectWhileInState(
                authRepository.loginState,
                ExecutionPolicy.CancelPrevious,
            ) { sessionState ->
                val newKey = memberCenterSessionKey(sessionState)
                val newLoginState = sessionState.isLoggedIn()
                // A re-emission for the same user and login flag leaves the state alone, so loaded
                // data is not wiped.
                if (newKey == snapshot.authSessionKey && newLoginState == snapshot.isLoggedIn) {
                    noChange()
                } else {
                    // 会话切换：从缓存回填展示
                    val seed = readCachedSeed(sessionState)
                    val catalog = membershipRepository.catalog.value
                    mutate {
                        // A fresh state drops the previous account's data. It keeps
                        // loadCompletedCount so the counter only grows and reloadAndAwait
                        // comparisons stay valid. isLoading follows the login flag, so only
                        // logged-in sessions start the load condition.
                        val base = MemberCenterState(
                            isLoggedIn = newLoginState,
                            authSessionKey = newKey,
                            catalog = catalog,
                            isLoading = newLoginState,
                            loadCompletedCount = loadCompletedCount,
                        )
                        // The key check inside withCachedSeed passes here, since base carries
                        // newKey.
                        if (seed != null) base.withCachedSeed(newKey, seed) else base
                    }
                }
            }

            // Every catalog emission replaces the field, including a null one.
            collectWhileInState(membershipRepository.catalog) { catalog ->
                mutate { copy(catalog = catalog) }
            }

            collectWhileInState(profileRepository.userProfile) { profile ->
                mutate {
                    // Returning the same instance when the profile is equal avoids publishing a
                    // new state.
                    if (accountProfile == profile) {
                        this
                    } else {
                        copy(accountProfile = profile)
                    }
                }
            }

            // ── Load ──────────────────────────────────────────────────────────
            on<MemberCenterAction.Load>(ExecutionPolicy.CancelPrevious) {
                // A logged-out Load does nothing. If a load is already running for the same key,
                // setting isLoading again does not restart onEnter, so the caller waits for that
                // running load.
                if (!snapshot.isLoggedIn) {
                    noChange()
                } else {
                    mutate { copy(isLoading = true) }
                }
            }

            // ── RefreshFromStaleBar ──────────────────────────────────────────
            on<MemberCenterAction.RefreshFromStaleBar>(ExecutionPolicy.CancelPrevious) {
                if (!snapshot.isLoggedIn) {
                    // Logged-out users have no account data to refresh, so no effect is emitted.
                    return@on noChange()
                }

                // While one retry is awaiting its load, a second request from the network-restore
                // path or the return path is dropped instead of starting another wait.
                if (staleBarRetryPending.value) {
                    return@on noChange()
                }

                // 入网 / 返回双路可能并发；等本轮 reload 终局 + 行为结果
                staleBarRetryPending.value = true
                // Any exception counts as failure. Success means the load finished within the
                // timeout and left the data not stale.
                val success = runCatching { reloadAndAwait() }.getOrDefault(false)
                staleBarRetryPending.value = false
                emitEffect(
                    if (success) MemberCenterEffect.MemberCenterStaleRefreshSucceeded
                    else MemberCenterEffect.MemberCenterStaleRefreshFailed,
                )
                // The state changes come from the Load that reloadAndAwait dispatched, not from
                // this handler.
                noChange()
            }

            // ── ShowExchangeSheet ─────────────────────────────────────────────
            on<MemberCenterAction.ShowExchangeSheet>(ExecutionPolicy.CancelPrevious) { action ->
                if (!snapshot.isLoggedIn) return@on noChange()
                // The preferred level is only recorded for the sheet, and only while logged in.
                mutate { copy(isExchangeSheetVisible = true, exchangePreferredLevelId = action.preferredLevelId) }
            }

            // ── DismissExchangeSheet ─────────────────────────────────────────
            on<MemberCenterAction.DismissExchangeSheet>(ExecutionPolicy.CancelPrevious) {
                // exchangePreferredLevelId is left as it was; only the sheet visibility changes.
                mutate { copy(isExchangeSheetVisible = false) }
            }

            // ── 加载中：会话身份变化时重新拉取 ─────────────────────────────────────
            condition({ it.isLoading }) {
                // The block re-enters when authSessionKey changes during loading, which cancels
                // the fetch for the old account and starts one for the new key.
                untilIdentityChanges({ it.authSessionKey }) {
                    onEnter {
                        val sessionKey = snapshot.authSessionKey
                        val patch = runCatching {
                            // The current stale flag is passed as forceRefresh. Any exception
                            // becomes a null patch.
                            loadMemberCenterData(sessionKey.orEmpty(), snapshot.isAccountDataStale)
                        }.getOrNull()
                        mutate {
                            // The key is checked again against the state at mutate time. If it no
                            // longer matches, the patch is discarded, but loading still ends.
                            val loaded = if (patch != null && authSessionKey == sessionKey) {
                                copy(
                                    hasLoadedContent = true,
                                    catalog = patch.catalog ?: catalog,
                                    membership = patch.membership ?: membership,
                                    coinBalance = patch.coinBalance ?: coinBalance,
                                    membershipTiers = patch.membershipTiers ?: membershipTiers,
                                    exchangeGroups = patch.exchangeGroups ?: exchangeGroups,
                                )
                            } else {
                                this
                            }
                            // Every finished load clears isLoading, marks the data stale when
                            // there was no patch, and bumps the counter. For example, a counter of
                            // 3 becomes 4, which releases a reloadAndAwait that recorded 3.
                            loaded.copy(
                                isLoading = false,
                                isAccountDataStale = patch == null,
                                loadCompletedCount = loadCompletedCount + 1,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 并发拉取目录、VIP 中心与兑换方案；加载期间会话切换则丢弃结果。
     */
    private suspend fun loadMemberCenterData(
        sessionKey: String,
        forceRefresh: Boolean,
    ): MemberCenterLoadPatch? = coroutineScope {
        // All four fetches start concurrently. A throw from any awaited call fails the whole
        // scope, and the caller turns that into a null patch.
        val profileDeferred = async { getUserProfileUseCase(forceRefresh) }
        val vipCenterDeferred = async { getVipCenterInfoUseCase(forceRefresh) }
        val plansDeferred = async { getVipPlansUseCase(forceRefresh) }
        val catalogDeferred = async { getMembershipCatalogUseCase(forceRefresh) }
        // The profile result is not used here; awaiting only makes the load wait for it to finish.
        profileDeferred.await()
        // A failed VIP-centre read leaves no patch, which the caller shows as stale.
        val vipCenter = vipCenterDeferred.await().getOrNull() ?: return@coroutineScope null
        // A failed plans read leaves exchangeGroups null, so the state keeps its previous groups.
        val plans = plansDeferred.await().getOrNull()
        // If the catalog fetch fails, the repository's current catalog is used instead.
        val catalog = catalogDeferred.await().getOrNull() ?: membershipRepository.catalog.value

        // 越权守卫：加载期间账号已切换，丢弃本次结果（不写入旧账号数据）
        if (memberCenterSessionKey(authRepository.loginState.value) != sessionKey) {
            return@coroutineScope null
        }

        catalog?.let { nonNullCatalog ->
            runCatching { membershipIconPrefetcher.prefetch(nonNullCatalog) }
        }

        // The fields are passed by position, in the same order as the two seed builders use.
        MemberCenterLoadPatch(
            catalog,
            toCurrentMembership(
                vipCenter = vipCenter,
                catalog = catalog,
            ),
            vipCenter.coinBalance,
            vipCenter.displayTiers(),
            plans?.groups?.map { it.toExchangePlanGroup() },
            false,
        )
    }

    /**
     * 记下当前 [MemberCenterState.loadCompletedCount] 后 dispatch [MemberCenterAction.Load]，
     * 最多等待 30 秒直到本轮加载结束；账号数据不再过期时返回 true。
     */
    private suspend fun reloadAndAwait(): Boolean {
        // The counter is read before dispatching, so a load that completes later is detected by a
        // strictly greater value.
        val loadCompletedCount = state.value.loadCompletedCount

        dispatchAction(MemberCenterAction.Load)
        // A timeout yields null, which compares as false. For example, if the counter was 5, the
        // wait ends once the state shows 6 with isLoading false, and the result is true only if
        // isAccountDataStale is false.
        return withTimeoutOrNull(30_000) {
            state.first {
                it.loadCompletedCount > loadCompletedCount && !it.isLoading
            }
        }?.isAccountDataStale == false
    }

    /**
     * Non-suspending variant for the initial state. A logged-in seed needs both the use case and a
     * snapshot holding vipCenterInfo. A logged-out seed holds only the catalog with
     * CurrentMembership.None. Unknown never seeds.
     */
    private fun peekCachedSeed(session: LoginState): MemberCenterLoadPatch? {
        val catalog = membershipRepository.catalog.value

        return when (session) {
            is LoginState.LoggedIn -> {
                val snapshot = getWelfarePageSnapshotUseCase?.peek() ?: return null
                val vipCenter: VipCenterInfo = snapshot.vipCenterInfo?.value ?: return null

                MemberCenterLoadPatch(
                    catalog,
                    toCurrentMembership(
                        vipCenter = vipCenter,
                        catalog = catalog,
                    ),
                    vipCenter.coinBalance,
                    vipCenter.displayTiers(),
                    snapshot.vipPlans?.value?.groups?.map { it.toExchangePlanGroup() },
                    false,
                )
            }

            LoginState.LoggedOut -> catalog?.let { nonNullCatalog ->
                MemberCenterLoadPatch(nonNullCatalog, CurrentMembership.None, null, null, null, false)
            }

            LoginState.Unknown -> null
        }
    }

    /**
     * Follows the same mapping as peekCachedSeed, but reads the snapshot through the suspending
     * invoke.
     */
    private suspend fun readCachedSeed(session: LoginState): MemberCenterLoadPatch? {
        val catalog = membershipRepository.catalog.value

        return when (session) {
            is LoginState.LoggedIn -> {
                val snapshot = getWelfarePageSnapshotUseCase?.invoke() ?: return null
                val vipCenter: VipCenterInfo = snapshot.vipCenterInfo?.value ?: return null

                MemberCenterLoadPatch(
                    catalog,
                    toCurrentMembership(
                        vipCenter = vipCenter,
                        catalog = catalog,
                    ),
                    vipCenter.coinBalance,
                    vipCenter.displayTiers(),
                    snapshot.vipPlans?.value?.groups?.map { it.toExchangePlanGroup() },
                    false,
                )
            }

            LoginState.LoggedOut -> catalog?.let { nonNullCatalog ->
                MemberCenterLoadPatch(nonNullCatalog, CurrentMembership.None, null, null, null, false)
            }

            LoginState.Unknown -> null
        }
    }

    /**
     * 由 VIP 中心信息与目录推导当前会员等级；无法解析等级时上报兜底日志。
     */
    private fun toCurrentMembership(
        vipCenter: VipCenterInfo,
        catalog: MembershipCatalog?,
    ): CurrentMembership = deriveCurrentMembership(
        isVip = vipCenter.isVip,
        levelId = vipCenter.currentLevelId,
        expireTime = parseVipExpireTime(vipCenter.expireTime),
        findLevel = { id -> catalog?.findById(id) },
        tiers = vipCenter.displayTiers(),
        colorSource = catalog?.paidLevels()?.lastOrNull(),
        onTierFallback = {
            MembershipTierFallbackLog.report(it, "memberCenter")
        },
    )

    /** 屏幕可见时才允许重连刷新 */
    fun onScreenResumed(resumed: Boolean) {
        // Reconnect refreshes run only while this is true.
        isScreenResumed.value = resumed
    }

    private companion object
}
