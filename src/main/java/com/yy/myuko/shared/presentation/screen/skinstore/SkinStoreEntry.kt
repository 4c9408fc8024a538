/*
 * Decides whether the skin store entry and the "mine items" page and entry may be shown. The entry
 * is enabled by the remote center switch, or by a debug property equal to "1" or "all". Visibility
 * then also depends on whether the catalog has visible SKUs, whether the user owns items with
 * unused or active cards, and whether loading failed. The reactive path combines these as flows,
 * the "Now" functions read their current values, and the Koin variant looks up the repository
 * first and falls back to the switch alone.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.yy.myuko.shared.domain.benefit.BenefitCatalog
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.benefit.BenefitSwitches
import com.yy.myuko.shared.domain.benefit.CardInstanceStatus
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import com.yy.myuko.shared.domain.benefit.ShopTree
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import org.koin.mp.KoinPlatform

/**
 * Matched exactly after trimming, so "ALL" or "true" do not enable the entry.
 */
private val SKIN_STORE_DEBUG_ON_VALUES = setOf("1", "all")

/** 目前直接返回远端开关，readProperty 未参与计算。 */
fun benefitSwitchesWithDebugForce(
    remote: BenefitSwitches,
    readProperty: () -> String = { readNavReentryDebugProperty("") },
): BenefitSwitches = remote

@Composable
fun rememberSkinStoreEntryEnabled(): Boolean {
    // Collecting the switches as state makes callers recompose whenever they change.
    val switches by BenefitCenterSwitch.rawSwitches.collectAsState()
    // Keyed only on center, so the debug property is read again only when center changes.
    return remember(switches.center) { skinStoreEntryEnabled(switches.center) }
}

/** center=true 直接放行；否则 nav-reentry-debug 属性（去空白后）为 1/all 时放行。 */
fun skinStoreEntryEnabled(
    centerEnabled: Boolean = BenefitCenterSwitch.rawSwitches.value.center,
    readProperty: () -> String = { readNavReentryDebugProperty("") },
): Boolean {
    if (centerEnabled) return true
    // A throwing reader or a null value both yield null, which is not in the set, so the result is
    // false; " all " trims to "all" and returns true.
    val raw = runCatching { readProperty() }.getOrNull()?.trim()
    return raw in SKIN_STORE_DEBUG_ON_VALUES
}

@Composable
fun SkinStoreEntryGate(
    onBlocked: () -> Unit,
    enabled: Boolean = rememberSkinStoreEntryEnabled(),
    content: @Composable () -> Unit,
) {
    // When the entry is disabled, nothing is rendered.
    if (enabled) {
        content()
        return
    }
    // Keyed on Unit, so onBlocked fires once when the blocked gate enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { onBlocked() }
}

/**
 * Both inputs are collected as state, so a change to either switch recomputes the result.
 */
@Composable
fun rememberMineItemsPageAllowed(): Boolean =
    mineItemsPageAllowed(
        rememberSkinStoreEntryEnabled(),
        BenefitCenterSwitch.opGates.collectAsState().value.readable,
    )

/**
 * "我的道具"页面级门禁：仅在入口开关未开启且 op-gates 的 readable 为 true 时放行。
 */
fun mineItemsPageAllowed(
    entryEnabled: Boolean = skinStoreEntryEnabled(),
    readable: Boolean = BenefitCenterSwitch.opGates.value.readable,
): Boolean = !entryEnabled && readable

/** 是否存在未被永久隐藏、且有未使用/生效中卡实例的道具。 */
fun hasMineItems(snapshot: MyBenefitsSnapshot?): Boolean =
    snapshot?.mine?.items?.values?.any { benefit ->
        !ShopTree.isHiddenMineItem(benefit.benefitKey, null) &&
            benefit.cardInstances.any { it.status in MINE_ENTRY_CARD_STATUSES }
    } == true

/**
 * Here coreAvailable takes the place of readable; for example, entryEnabled=false,
 * coreAvailable=true and a null snapshot give false, because there are no items.
 */
fun mineItemsEntryEnabled(
    entryEnabled: Boolean,
    coreAvailable: Boolean,
    snapshot: MyBenefitsSnapshot?,
): Boolean = mineItemsPageAllowed(entryEnabled, coreAvailable) && hasMineItems(snapshot)

/**
 * StoreHub 入口显隐 Flow：
 * - 无 [repository] 时只按 center/debug 口径；
 * - 有 [repository] 时合并开关、目录、我的道具与加载状态，交给 [skinStoreEntryVisible] 判定。
 */
fun skinStoreEntryShownFlow(repository: BenefitRepository?): Flow<Boolean> {
    // Without a repository, only switch changes drive emissions.
    if (repository == null) {
        return BenefitCenterSwitch.rawSwitches.map { skinStoreEntryEnabled(centerEnabled = it.center) }
    }
    // combine waits until each of the four flows has emitted once, then re-evaluates on any
    // change.
    return combine(
        BenefitCenterSwitch.rawSwitches,
        repository.catalog,
        repository.mine,
        repository.loadState,
    ) { switches, catalog, snapshot, loadState ->
        val entryEnabled = skinStoreEntryEnabled(centerEnabled = switches.center)
        skinStoreEntryVisible(
            entryEnabled = entryEnabled,
            catalog = catalog,
            snapshot = snapshot,
            failedWithoutCatalog = loadState == BenefitLoadState.Failed,
        )
    }
}

/** 非响应式取值，口径与 Flow 一致。 */
fun skinStoreEntryShownNow(repository: BenefitRepository?): Boolean {
    val entryEnabled = skinStoreEntryEnabled(centerEnabled = BenefitCenterSwitch.rawSwitches.value.center)
    if (repository == null) return entryEnabled
    return skinStoreEntryVisible(
        entryEnabled = entryEnabled,
        catalog = repository.catalog.value,
        snapshot = repository.mine.value,
        failedWithoutCatalog = repository.loadState.value == BenefitLoadState.Failed,
    )
}

/**
 * 从 Koin 根作用域取 BenefitRepository（取不到或出错时为 null）后非响应式取值。
 */
fun skinStoreEntryShownNowFromKoin(): Boolean =
    skinStoreEntryShownNow(runCatching {
        // Any Koin failure is swallowed into null, which gives the switch-only result.
        KoinPlatform.getKoin().scopeRegistry.rootScope.getOrNull<BenefitRepository>()
    }.getOrNull())

internal fun skinStoreEntryVisible(
    entryEnabled: Boolean,
    catalog: BenefitCatalog?,
    snapshot: MyBenefitsSnapshot?,
    failedWithoutCatalog: Boolean,
): Boolean {
    // A disabled entry hides everything, including the failed-load case.
    if (!entryEnabled) return false
    // A null catalog never counts as empty; only a present catalog with no visible SKUs can hide
    // the entry.
    val hideByEmptyCatalog = catalog != null && ShopTree.visibleSkus(catalog.skus).isEmpty()
    if (catalog == null && failedWithoutCatalog) return true // 加载失败且无目录：显示入口
    // For example, with no visible SKUs the entry stays shown only if the user owns a non-hidden
    // item with an UNUSED or ACTIVE card.
    return !hideByEmptyCatalog || hasMineItems(snapshot)
}

/**
 * Card instances in any other status do not make an item count as owned.
 */
private val MINE_ENTRY_CARD_STATUSES = setOf(CardInstanceStatus.UNUSED, CardInstanceStatus.ACTIVE)
