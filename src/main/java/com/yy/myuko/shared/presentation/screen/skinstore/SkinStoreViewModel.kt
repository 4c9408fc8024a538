/*
 * Drives the skin center page: top-level helpers decide catalog and mine load states and sort mine
 * items into groups, while the view model builds the skin list, the theme groups and the benefit
 * shop. The skin list starts from the session cache or the account snapshot, then is merged by id
 * with a remote fetch. The shop is rebuilt by recomputeShop on every emission of the repository's
 * catalog, categories, mine and load state, using local seeds until real data arrives. The private
 * flags shopFromCatalog, tabPickedByUser, userRetryingCatalog and pendingInitialTab carry tab
 * choice and retry state between rebuilds. Action handlers registered in init map each action
 * class to its work.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.CardInstanceStatus
import com.yy.myuko.shared.domain.benefit.MyBenefit
import com.yy.myuko.shared.domain.benefit.VisibleShop
import com.yy.myuko.business.skins.api.SkinsManager
import com.yy.myuko.business.skins.data.models.ThemeConfig
import com.yy.myuko.business.skins.font.FontsManager
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.benefit.local.BenefitCatalogSnapshotStore
import com.yy.myuko.shared.data.benefit.local.BenefitMineSnapshotStore
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitBadges
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.benefit.ShopTree
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import com.yy.myuko.shared.presentation.widget.staleBarRefreshFailedTip
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps showing [BenefitLoadState.Failed] while the repository reloads, as long as there is no shop
 * and the user is not retrying; otherwise follows the repository's state.
 */
fun heldCatalogLoad(
    shop: VisibleShop?,
    shown: BenefitLoadState,
    repositoryLoad: BenefitLoadState,
    userRetryingCatalog: Boolean,
): BenefitLoadState =
    if (shop == null && shown == BenefitLoadState.Failed && repositoryLoad == BenefitLoadState.Loading && !userRetryingCatalog) {
        // Keeps the error showing during a reload when there is nothing to show: shown Failed,
        // repository Loading, no shop and no user retry give Failed, not Loading.
        BenefitLoadState.Failed
    } else {
        // Every other combination passes the repository state through; for example, with a shop
        // present, shown Failed and repository Loading give Loading.
        repositoryLoad
    }

/**
 * Whether a mine store item belongs in the daily-free-quota group: not a decoration, not a skin or
 * font, and carrying a value with no card instances, no remaining count and no expiry.
 */
fun mineItemIsDailyQuota(
    item: MyBenefit,
    category: BenefitCategory?,
): Boolean =
    !isMineDecoration(category) &&
        !item.benefitKey.startsWith("theme.skin.") &&
        !item.benefitKey.startsWith("font.") &&
        item.value != null &&
        item.cardInstances.isEmpty() && item.remain == null && item.expireAtMs == null

/**
 * Whether a mine store item renders as a card row: it holds at least one unused or active card
 * instance. Decorations, skins and fonts are excluded.
 */
fun mineItemShownByCardRows(
    item: MyBenefit,
    category: BenefitCategory?,
): Boolean =
    !isMineDecoration(category) &&
        !item.benefitKey.startsWith("theme.skin.") &&
        !item.benefitKey.startsWith("font.") &&
        item.cardInstances.any {
            // Instances with any other status, such as EXPIRED, do not count. An item whose only
            // instances are expired fails this check and also fails the daily-quota check, which
            // needs no instances at all, so it stays in the mine entry list.
            it.status == CardInstanceStatus.UNUSED || it.status == CardInstanceStatus.ACTIVE
        }

/** Ready once there are items; otherwise the repository's idle or loading state, and Failed for any other. */
fun mineLoadState(
    hasItems: Boolean,
    repositoryLoad: BenefitLoadState,
): BenefitLoadState =
    if (hasItems) {
        BenefitLoadState.Ready
    } else if (repositoryLoad != BenefitLoadState.Idle && repositoryLoad != BenefitLoadState.Loading) {
        // Any state other than Idle or Loading with no items gives Failed; for example, repository
        // Ready but a null mine gives Failed, not Ready.
        BenefitLoadState.Failed
    } else {
        // Only Idle or Loading reach this branch, so with no items the state is either of those
        // two.
        repositoryLoad
    }

/**
 * 皮肤中心页(SkinStore)的状态持有与业务编排。
 *
 * - 皮肤列表:会话缓存/账号快照铺底,再拉远端合并;按主题分组展示。
 * - 权益商店:由 [BenefitRepository] 的目录/类目/我的权益重算货架与"我的"明细,真源未到时用本地种子铺底。
 * - 动作处理:应用皮肤/字体、选主题、选类目、重试。
 */
class SkinStoreViewModel(
    initialTopTabId: String? = null,
    initialSubTabId: String? = null,
    private val networkDebounceMs: Long = 800L,
    private val networkBackoffMs: List<Long> = ReconnectRefreshPolicy.DEFAULT_NETWORK_BACKOFF_MS,
    private val snapshot: AccountSnapshot<SkinStoreSnap> = AccountSnapshot("skinStoreSkins", SkinStoreSnap.serializer()),
) : AbsMviViewModel<SkinStoreState, Any, SkinStoreEffect>(), KoinComponent {
    /** 上次观察到的当前皮肤持有态(皮肤 id → 是否持有),用于识别到期。 */
    private var lastOwnedSkin: Pair<String, Boolean>? = null

    /** 上次重算时货架是否来自真实目录(含 "mine" 以外的一级 tab)。 */
    private var shopFromCatalog = false
    /**
     * Set to true by the SelectCategory handler and not reset anywhere in this class.
     * recomputeShop reads it to keep the current tab selection across rebuilds.
     */
    private var tabPickedByUser = false
    /**
     * True only while RetryCatalog's refresh runs with no shop on screen. heldCatalogLoad reads
     * it, so a user retry shows Loading instead of the held Failed.
     */
    private var userRetryingCatalog = false

    private val skinsManager: SkinsManager by inject()
    /**
     * Null when no repository is registered or resolving it throws. Every benefit feature below
     * checks for null and then does nothing.
     */
    private val benefitRepository: BenefitRepository? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<BenefitRepository>() }.getOrNull()
    }

    /** 会话内皮肤目录缓存,未注册时为 null。 */
    private val catalogSessionCache: SkinStoreCatalogSessionCache? by lazy { catalogSessionCacheOrNull() }
    /**
     * Source of the locally stored mine seed that recomputeShop uses while repository.mine is
     * still null; null when none is registered.
     */
    private val mineSnapshotStore: BenefitMineSnapshotStore? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<BenefitMineSnapshotStore>() }.getOrNull()
    }
    /**
     * Source of the locally stored catalog seed used while repository.catalog is still null; null
     * when none is registered.
     */
    private val catalogSnapshotStore: BenefitCatalogSnapshotStore? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<BenefitCatalogSnapshotStore>() }.getOrNull()
    }

    /**
     * The last list emitted by skinsManager.themes. While it is empty, recomputeThemes puts every
     * skin under one default theme.
     */
    private var rawThemes: List<ThemeConfig> = emptyList()

    /** 入页指定的初始 tab,真实目录就位后消费一次。 */
    private var pendingInitialTab: Pair<String?, String?>? =
        if (initialTopTabId == null && initialSubTabId == null) null else initialTopTabId to initialSubTabId

    /** 以 "mine" 入页时,目录未到也用种子里的一级 tab 铺货架。 */
    private val seedShopForMineTab = initialTopTabId == "mine"

    /**
     * The session cache is resolved directly here rather than through the lazy property. A
     * snapshot whose skin list is empty counts as no cache, so the default state is used.
     */
    override val initialState: SkinStoreState = run {
        // 会话缓存优先,其次本账号落盘快照
        val cachedSkins = catalogSessionCacheOrNull()?.cached()
            ?: snapshot.peek()?.skins?.takeIf { it.isNotEmpty() }
        if (cachedSkins != null) SkinStoreState(skinsList = cachedSkins, isLoading = false) else SkinStoreState()
    }

    private val log = logger("SkinStoreViewModel")
    /**
     * Null when no monitor is registered. Network restore handling is then skipped, and the online
     * check in reconnectRefresh counts as online.
     */
    private val networkMonitor: DownloadNetworkMonitor? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>() }.getOrNull()
    }
    /**
     * Null without a repository. The stale check uses benefitStoreStale on the current shop and
     * the repository load state. A repository Loading state counts as a refresh in flight. The
     * refresh action is refreshReportingSent.
     */
    private val reconnectRefresh: ReconnectRefreshPolicy? by lazy {
        val repository = benefitRepository ?: return@lazy null
        ReconnectRefreshPolicy(
            "benefit_store",
            backgroundScope,
            { networkMonitor?.isOnline?.value ?: true },
            { true },
            { benefitStoreStale(state.value.shop, repository.loadState.value) },
            { repository.loadState.value == BenefitLoadState.Loading },
            { repository.refreshReportingSent() },
            { line: String -> log.i { line } },
            networkBackoffMs,
        )
    }

    /**
     * Cached skins from initialState get themes at once. The benefit and network observers start
     * before the first loadSkinsList. Each handler is then stored in actionHandlers under its
     * action class.
     */
    init {
        if (state.value.skinsList.isNotEmpty()) {
            recomputeThemes()
        }
        observeBenefitCenter()
        // This call resolves to the private member method further down, not to the top-level
        // function of the same name.
        observeNetworkRestore()
        // 当前皮肤变化 → 同步 id 并重算主题
        skinsManager.currentSkinsFlow
            .onEach { config ->
                updateState { copy(currentSkinId = config?.skinsId) }
                // Recomputed because each theme's current flag depends on the current skin's
                // template id.
                recomputeThemes()
            }
            .launchIn(backgroundScope)
        skinsManager.themes
            .onEach {
                rawThemes = it
                recomputeThemes()
            }
            .launchIn(backgroundScope)
        // Each invalidation of the session cache forces a remote reload, even when the cache still
        // reports itself as fresh.
        catalogSessionCache?.invalidations
            ?.onEach { loadSkinsList(force = true) }
            ?.launchIn(backgroundScope)
        loadSkinsList()

        // 默认主题:只按目标模式切换明暗
        val applyDefaultTheme: suspend (SkinStoreAction.ApplyDefaultTheme) -> Unit = { action ->
            val mode = if (action.isDark) DarkMode.Dark else DarkMode.Light
            poseEffect(SkinStoreEffect.SwitchDarkMode(mode))
        }
        actionHandlers[SkinStoreAction.ApplyDefaultTheme::class] = applyDefaultTheme

        // 目标皮肤明暗模式与当前不一致 → 弹确认;列表中找不到 → 直接应用
        val applySkinHandler: suspend (SkinStoreAction.ApplySkin) -> Unit = { action ->
            if (!ownsOrUngated("theme.skin." + action.skinsId)) {
                poseEffect(SkinStoreEffect.ShowMessage("暂未拥有该皮肤"))
            } else {
                val config = state.value.skinsList.firstOrNull { it.skinsId == action.skinsId }
                if (config == null) {
                    // A skin missing from the list has no known dark mode, so it is applied
                    // without the confirm dialog.
                    applySkin(action.skinsId)
                } else {
                    // Only the literal "dark" counts as dark; any other supportedDarkMode value is
                    // treated as light.
                    val targetIsDark = config.supportedDarkMode == "dark"
                    if (targetIsDark != action.currentIsDark) {
                        poseEffect(SkinStoreEffect.ShowModeChangeConfirm(action.skinsId, targetIsDark))
                    } else {
                        applySkin(action.skinsId)
                    }
                }
            }
        }
        actionHandlers[SkinStoreAction.ApplySkin::class] = applySkinHandler

        val confirmApplySkin: suspend (SkinStoreAction.ConfirmApplySkin) -> Unit = { action ->
            if (!ownsOrUngated("theme.skin." + action.skinsId)) {
                poseEffect(SkinStoreEffect.ShowMessage("暂未拥有该皮肤"))
            } else {
                applySkin(action.skinsId)
            }
        }
        actionHandlers[SkinStoreAction.ConfirmApplySkin::class] = confirmApplySkin

        val applyFont: suspend (SkinStoreAction.ApplyFont) -> Unit = { action ->
            if (!ownsOrUngated("font." + action.fontId)) {
                poseEffect(SkinStoreEffect.ShowMessage("暂未拥有该字体"))
            } else {
                // If FontsManager cannot be resolved, the failure is swallowed and the font is not
                // applied, with no message.
                runCatching { getKoin().scopeRegistry.rootScope.get<FontsManager>() }
                    .getOrNull()?.applyFont(action.fontId)
            }
        }
        actionHandlers[SkinStoreAction.ApplyFont::class] = applyFont

        val selectCategory: suspend (SkinStoreAction.SelectCategory) -> Unit = { action ->
            updateState {
                // The shop and selectedSubId read here are fields of the current state, because
                // updateState runs with the state as receiver.
                val cosmeticChildren = shop?.tops?.firstOrNull { it.id == "cosmetic" }?.children
                var subId = action.subId ?: selectedSubId
                if (cosmeticChildren != null) {
                    // 子 tab 不在货架且非本地列出的子类 → 回落到第一个
                    if (subId == null ||
                        (cosmeticChildren.none { it.id == subId } && subId !in ShopTree.LOCAL_LISTED_SUBS)
                    ) {
                        subId = cosmeticChildren.firstOrNull()?.id
                    }
                } else if (subId == null || subId in ShopTree.HIDDEN_SUBS) {
                    subId = null
                }
                copy(selectedTopId = action.topId, selectedSubId = subId)
            }
            tabPickedByUser = true
        }
        actionHandlers[SkinStoreAction.SelectCategory::class] = selectCategory

        val retryCatalog: suspend (SkinStoreAction.RetryCatalog) -> Unit = {
            val repository = benefitRepository
            if (repository != null) {
                val hadShop = state.value.shop != null
                // Only a retry with nothing on screen raises the flag. The finally block clears it
                // even when the refresh throws.
                if (!hadShop) userRetryingCatalog = true
                val sent = try {
                    repository.refreshReportingSent()
                } finally {
                    userRetryingCatalog = false
                }
                // 已有货架时刷新失败只提示,不清空
                if (sent && hadShop && repository.loadState.value == BenefitLoadState.Failed) {
                    poseEffect(SkinStoreEffect.ShowMessage(staleBarRefreshFailedTip()))
                }
            }
        }
        actionHandlers[SkinStoreAction.RetryCatalog::class] = retryCatalog

        val retryLoadSkins: suspend (SkinStoreAction.RetryLoadSkins) -> Unit = {
            loadSkinsList(force = true)
        }
        actionHandlers[SkinStoreAction.RetryLoadSkins::class] = retryLoadSkins

        // A non-forced load returns early if the session cache is fresh. The current-skin refresh
        // and the mine refresh run as separate coroutines and are not awaited.
        val refreshFromRemote: suspend (SkinStoreAction.RefreshFromRemote) -> Unit = {
            loadSkinsList()
            backgroundScope.launch { skinsManager.refreshCurrentSkins() }
            backgroundScope.launch { benefitRepository?.refreshMine() }
        }
        actionHandlers[SkinStoreAction.RefreshFromRemote::class] = refreshFromRemote

        val selectTheme: suspend (SkinStoreAction.SelectTheme) -> Unit = { action ->
            updateState { copy(selectedThemeId = action.themeId) }
        }
        actionHandlers[SkinStoreAction.SelectTheme::class] = selectTheme
    }

    private fun catalogSessionCacheOrNull(): SkinStoreCatalogSessionCache? = runCatching {
        getKoin().scopeRegistry.rootScope.getOrNull<SkinStoreCatalogSessionCache>()
    }.getOrNull()

    /**
     * The finally block clears the switching flags even when switchSkins throws or the coroutine
     * is cancelled.
     */
    private suspend fun applySkin(skinsId: String) {
        updateState { copy(isSwitching = true, switchingSkinId = skinsId) }
        try {
            skinsManager.switchSkins(skinsId)
                .onSuccess { config ->
                    val mode = if (config.supportedDarkMode == "dark") DarkMode.Dark else DarkMode.Light
                    poseEffect(SkinStoreEffect.SwitchDarkMode(mode))
                }
                .onFailure {
                    poseEffect(SkinStoreEffect.ShowMessage("皮肤应用失败，请重试"))
                    // 失败可能因持有已变化,刷新我的权益
                    if (state.value.benefitCenterOn || state.value.mineOnly) {
                        benefitRepository?.refreshMine()
                    }
                }
        } finally {
            updateState { copy(isSwitching = false, switchingSkinId = null) }
        }
    }

    private fun loadSkinsList(force: Boolean = false) {
        val cache = catalogSessionCache
        val cached = cache?.cached()
        // A cached list is merged into the current list by skinsId and shown at once. The remote
        // fetch is skipped only when the load is not forced and the cache is fresh.
        if (cached != null && cache != null) {
            updateState {
                copy(skinsList = mergeById(skinsList, cached) { it.skinsId }, isLoading = false, loadFailed = false)
            }
            recomputeThemes()
            if (!force && cache.isFresh()) return
        }
        // The generation is captured before the launch. put returns false if the cache was
        // invalidated in the meantime, and the fetched list is then dropped without touching the
        // state.
        val requestGeneration = cache?.generation()
        backgroundScope.launch {
            skinsManager.getSkinsList()
                .onSuccess { list ->
                    // 缓存代数已变(期间被作废)则丢弃本次结果
                    if (cache == null || requestGeneration == null || cache.put(list, requestGeneration)) {
                        updateState {
                            copy(skinsList = mergeById(skinsList, list) { it.skinsId }, isLoading = false, loadFailed = false)
                        }
                        recomputeThemes()
                        if (list.isNotEmpty()) {
                            // The merged list, not only the fetched one, is stored as the account
                            // snapshot; an empty fetch stores nothing.
                            snapshot.submit(value = SkinStoreSnap(state.value.skinsList))
                        }
                    }
                }
                .onFailure {
                    // The error state appears only when there was no cached list and nothing is on
                    // screen. Otherwise a failure just ends the loading indicator.
                    if (cached == null && state.value.skinsList.isEmpty()) {
                        updateState { copy(isLoading = false, loadFailed = true) }
                    } else if (state.value.isLoading) {
                        updateState { copy(isLoading = false) }
                    }
                }
        }
    }

    /** 当前皮肤由持有变为未持有时,刷新当前皮肤;若已被恢复为默认则提示到期。 */
    private fun noticeLostCurrentSkin(repository: BenefitRepository) {
        // Runs only when a current skin exists, the benefit center is on, and the gate is using
        // server data.
        val currentSkinId = state.value.currentSkinId
        if (currentSkinId != null && state.value.benefitCenterOn && repository.gate.usingServerData()) {
            val owned = repository.gate.hasBenefit("theme.skin.$currentSkinId")
            // The previous ownership only counts for the same skin id. After a skin change it is
            // null, so the first check never reports expiry.
            val ownedBefore = lastOwnedSkin?.takeIf { it.first == currentSkinId }?.second
            lastOwnedSkin = currentSkinId to owned
            // Example: lastOwnedSkin was ("a", true) and the gate now says "a" is not held.
            // Current skins are refreshed, and the message shows only if the current id is no
            // longer "a".
            if (ownedBefore == true && !owned) {
                val name = state.value.currentSkin?.skinsName?.takeIf { !it.isBlank() } ?: "当前皮肤"
                backgroundScope.launch {
                    skinsManager.refreshCurrentSkins()
                    if (skinsManager.currentSkins?.skinsId != currentSkinId) {
                        poseEffect(SkinStoreEffect.ShowMessage("$name 已到期，已恢复默认皮肤"))
                    }
                }
            }
        }
    }

    private fun observeBenefitCenter() {
        val repository = benefitRepository ?: return
        // A seed counts only when the repository has no real value yet for that part.
        val mineSeeded = repository.mine.value == null && mineSnapshotStore?.peekSeed() != null
        val catalogSeeded = repository.catalog.value == null && catalogSnapshotStore?.peekSeed() != null
        // 有本地种子时同步铺一次,避免首帧空白
        if (mineSeeded || catalogSeeded) {
            // The switch flags are read synchronously here, so the seeded first frame already has
            // the right benefitCenterOn and mineOnly values.
            val switches = BenefitCenterSwitch.switches.value
            updateState {
                copy(
                    benefitCenterOn = switches.center,
                    mineOnly = !switches.center && BenefitCenterSwitch.opGates.value.readable,
                )
            }
            recomputeShop(repository)
        }
        // mineOnly is true only when the center switch is off and the op gates are readable.
        // distinctUntilChanged skips unchanged pairs.
        combine(BenefitCenterSwitch.switches, BenefitCenterSwitch.opGates) { switches, gates ->
            switches.center to (!switches.center && gates.readable)
        }
            .distinctUntilChanged()
            .onEach { (center, mineOnly) ->
                updateState { copy(benefitCenterOn = center, mineOnly = mineOnly) }
            }
            .launchIn(backgroundScope)
        // The values are ignored; any emission of the four repository flows triggers a full
        // rebuild that reads their current values.
        combine(repository.catalog, repository.categories, repository.mine, repository.loadState) { _, _, _, _ -> }
            .onEach { recomputeShop(repository) }
            .launchIn(backgroundScope)
    }

    private fun observeNetworkRestore() {
        val repository = benefitRepository ?: return
        val monitor = networkMonitor ?: return
        repository.loadState
            .onEach { loadState ->
                if (loadState == BenefitLoadState.Failed) {
                    // Each Failed load state marks the store stale for the reconnect policy.
                    reconnectRefresh?.onStaleMarked()
                }
            }
            .launchIn(backgroundScope)
        backgroundScope.launch {
            // collectLatest cancels the pending delay when the online value changes again. For
            // example, with an 800 ms debounce, going offline 500 ms after coming back online
            // means no refresh is started.
            monitor.isOnline.collectLatest { online ->
                if (online) {
                    // 网络恢复后防抖再刷新
                    delay(networkDebounceMs)
                    reconnectRefresh?.onNetworkRestored()
                }
            }
        }
    }

    /** 权益中心关闭时一律放行;否则按闸判定是否持有。 */
    private fun ownsOrUngated(benefitKey: String): Boolean {
        // With the benefit center off, every key passes; with no repository, every key also
        // passes.
        if (!state.value.benefitCenterOn) return true
        return benefitRepository?.gate?.hasBenefit(benefitKey) ?: true
    }

    private fun recomputeShop(repository: BenefitRepository) {
        // 真源未到时以本地快照种子铺底
        val mineSeed = if (repository.mine.value == null) mineSnapshotStore?.peekSeed() else null
        val gate = mineSeed?.gate ?: repository.gate
        val catalog = repository.catalog.value
        val catalogSeed = if (catalog == null) catalogSnapshotStore?.peekSeed() else null
        val skus = catalog?.skus ?: catalogSeed?.skus
        // Categories fall back to the catalog seed. If the catalog is present but categories are
        // null, the seed is peeked again just for its categories.
        val categories = repository.categories.value
            ?: (catalogSeed ?: catalogSnapshotStore?.peekSeed())?.categories
        val mineSnapshot = repository.mine.value ?: mineSeed?.snapshot
        val mine = mineSnapshot?.mine
        val visibleSkus = ShopTree.visibleSkus(skus ?: emptyList())
        // 无目录且以 "mine" 入页:沿用种子里的一级 tab
        val seededShop = if (skus == null && seedShopForMineTab && mineSeed != null) {
            mineSeed.tops
                ?.takeIf { tops -> tops.any { it.id == "mine" } }
                ?.let { tops -> VisibleShop(tops, emptyList(), tops.firstOrNull()?.id) }
        } else {
            null
        }
        val shop = if (skus != null) {
            // If visibleShop returns null, the seeded shop is used, which is itself null unless
            // the mine-tab conditions hold.
            ShopTree.visibleShop(with(ShopTree) { categories.orDefault() }, visibleSkus) ?: seededShop
        } else {
            seededShop
        }
        // Without catalog SKUs, the mine seed's SKUs supply names, units and categories for mine
        // entries.
        val allSkus = skus ?: mineSeed?.skus ?: emptyList()
        val visibleSkuByKey = (if (skus != null) visibleSkus else ShopTree.visibleSkus(allSkus))
            .associateBy { it.benefitKey }
        val skuByKey = allSkus.associateBy { it.benefitKey }
        val categoryByKey = allSkus.associate { it.benefitKey to it.category }
        // Mine entries keep active, gated items. Hidden items, card-row items and daily-quota
        // items are removed, so each item lands in at most one group.
        val mineEntries = (mine?.items?.values ?: emptyList())
            .filter { it.active && gate.hasBenefit(it.benefitKey) }
            .filterNot { ShopTree.isHiddenMineItem(it.benefitKey, categoryByKey[it.benefitKey]) }
            .filterNot { mineItemShownByCardRows(it, categoryByKey[it.benefitKey]) }
            .filterNot { mineItemIsDailyQuota(it, categoryByKey[it.benefitKey]) }
            .map { item ->
                val visibleSku = visibleSkuByKey[item.benefitKey]
                val sku = skuByKey[item.benefitKey]
                MineEntry(
                    item.benefitKey,
                    benefitMineTitle(item.benefitKey, sku?.displayName, item.cardInstances),
                    categoryByKey[item.benefitKey],
                    visibleSku?.let { BenefitBadges.of(it, gate, mineSnapshot) } ?: BenefitBadge.Owned,
                    item.benefitKey.takeIf { it.startsWith("theme.skin.") }?.removePrefix("theme.skin."),
                    item.benefitKey.takeIf { it.startsWith("font.") }?.removePrefix("font."),
                    item.value,
                    sku?.unit,
                    sku != null,
                    item.cardInstances
                        .filter { it.status != CardInstanceStatus.EXPIRED }
                        .mapTo(HashSet()) { it.id },
                )
            }
            .sortedBy { it.benefitKey }
        // The pending initial tab applies only when a shop exists. It is cleared only once a real
        // catalog is present, so a seeded shop does not use it up.
        val pendingTab = if (shop != null) pendingInitialTab else null
        // 真实目录就位后初始 tab 只消费一次
        if (shop != null && catalog != null) pendingInitialTab = null
        val loadState = repository.loadState.value
        val wasFromCatalog = shopFromCatalog
        // True only when real SKUs exist and the shop has a top other than "mine". The previous
        // value is kept in wasFromCatalog for the selection below.
        shopFromCatalog = !skus.isNullOrEmpty() && shop?.tops?.any { it.id != "mine" } == true
        updateState {
            // 用户手点过或货架已来自目录时保留原选择
            val keepSelection = tabPickedByUser || wasFromCatalog
            val wantedTop = pendingTab?.first ?: selectedTopId?.takeIf { keepSelection }
            val wantedSub = pendingTab?.second ?: selectedSubId?.takeIf { keepSelection }
            // A wanted top missing from the shop falls back to defaultTopId. A sub is accepted if
            // it is a cosmetic child, or a local listed sub while the cosmetic top is selected;
            // otherwise the first cosmetic child is used.
            val topId = wantedTop?.takeIf { id -> shop?.tops?.any { it.id == id } == true } ?: shop?.defaultTopId
            val cosmeticChildren = shop?.tops?.firstOrNull { it.id == "cosmetic" }?.children ?: emptyList()
            val subId = wantedSub?.takeIf { id ->
                cosmeticChildren.any { it.id == id } || (topId == "cosmetic" && id in ShopTree.LOCAL_LISTED_SUBS)
            } ?: cosmeticChildren.firstOrNull()?.id
            // Card SKUs are left off the shelf groups but still get badges.
            val shelfSkus = visibleSkus.filter { it.category != BenefitCategory.CARDS }
            copy(
                catalogLoad = heldCatalogLoad(shop, catalogLoad, loadState, userRetryingCatalog),
                shop = shop,
                cosmeticSkus = shelfSkus.sortedBy { it.skuId }.groupBy { it.category },
                badges = visibleSkus.associate { it.skuId to BenefitBadges.of(it, gate, mineSnapshot) },
                mineEntries = mineEntries,
                mineLoad = mineLoadState(mine != null, repository.loadState.value),
                selectedTopId = topId,
                selectedSubId = subId,
                catalogEmpty = catalog != null && visibleSkus.isEmpty(),
                hasMineItems = mineEntries.isNotEmpty() || hasMineItems(mineSnapshot),
            )
        }
        // Expiry detection runs after every rebuild, because each mine change can change the gate.
        noticeLostCurrentSkin(repository)
        // 真源数据落盘,作为下次入页的种子
        if (catalog != null) {
            // Only real repository data is recorded. Tops are stored with mine only when a catalog
            // is present, so seeded tops are never written back.
            catalogSnapshotStore?.record(catalog.skus, repository.categories.value)
        }
        repository.mine.value?.let { current ->
            mineSnapshotStore?.let { store ->
                store.recordMine(
                    current.mine,
                    catalog?.skus,
                    shop?.tops?.takeIf { catalog != null },
                    current.owner ?: store.currentOwner(),
                )
            }
        }
    }

    private fun recomputeThemes() {
        val skins = state.value.skinsList
        val currentSkinId = state.value.currentSkinId
        // A blank template id counts as none, so the default theme is then marked current.
        val currentTemplateId = skins.firstOrNull { it.skinsId == currentSkinId }
            ?.templateId
            ?.takeIf { !it.isBlank() }
        // 无主题配置时整体归入一个默认主题
        val themes = if (rawThemes.isEmpty()) {
            if (skins.isEmpty()) emptyList() else listOf(ThemeUiModel("__default__", "默认主题", "", true, true, skins))
        } else {
            // sortedBy puts default themes first and keeps the order of the rest. Each theme gets
            // the skins with its template id, and the default theme also gets skins with a blank
            // template id.
            rawThemes.sortedBy { !it.isDefault }.map { theme ->
                ThemeUiModel(
                    theme.id,
                    theme.name,
                    theme.coverUrl,
                    theme.isDefault,
                    (currentTemplateId != null && theme.id == currentTemplateId) ||
                        (currentTemplateId == null && theme.isDefault),
                    // 未标模板的皮肤归入默认主题
                    skins.filter { it.templateId == theme.id || (it.templateId.isBlank() && theme.isDefault) },
                )
            }
        }
        updateState {
            // The user's chosen theme is kept while it still exists. Otherwise the current theme
            // is chosen, then the first theme.
            val themeId = selectedThemeId?.takeIf { id -> themes.any { it.id == id } }
                ?: (themes.firstOrNull { it.isCurrent } ?: themes.firstOrNull())?.id
            copy(themes = themes, selectedThemeId = themeId)
        }
    }

    override fun onCleared() {
        // The account snapshot is released before the base class clears its scopes.
        snapshot.release()
        super.onCleared()
    }

    private companion object
}

/** 失败条显隐：仅已有内容(shop!=null)且刷新失败(Failed)时出条。 */
internal fun benefitStoreStale(shop: VisibleShop?, catalogLoad: BenefitLoadState): Boolean =
    shop != null && catalogLoad == BenefitLoadState.Failed

/**
 * Both mine item predicates use this to leave app skins, fonts and danmaku skins out of the
 * card-row and daily-quota groups.
 */
internal fun isMineDecoration(category: BenefitCategory?): Boolean =
    category == BenefitCategory.APP_SKIN || category == BenefitCategory.FONT || category == BenefitCategory.DANMAKU_SKIN
