/*
 * Builds the data for the mine tab's card section and holds the pure rules that decide how it is
 * shown. rememberMineCardsData collects the repository's snapshot, load state and catalog, the
 * login state and a cold-start seed into one MineCardsData. Seed values fill in only while the
 * repository snapshot is null. Nothing is fetched until the caller runs onRefresh. The internal
 * helpers turn snapshot, load state and login state into a display phase, decide whether cards
 * need a periodic tick, and choose a card's display name.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.yy.myuko.shared.data.benefit.local.BenefitMineSnapshotStore
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.benefit.BenefitSwitches
import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.CardInstanceStatus
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/** 我的 Tab 卡片分组：卡状态 → 分组标题。 */
private val MineCardGroups: List<Pair<CardInstanceStatus, String>> = listOf(
    CardInstanceStatus.UNUSED to "背包",
    CardInstanceStatus.ACTIVE to "生效中",
    CardInstanceStatus.EXPIRED to "已过期",
)

/** 我的 Tab 卡片区显隐：当前恒为开启，不看开关取值。 */
fun mineCardsEnabled(switches: BenefitSwitches): Boolean = true

/**
 * 取数 seam：卡片区启用 + DI 有 [BenefitRepository] 才返回非 null（否则调用方整区不渲染）。
 * 登录态：DI 无鉴权域时视为已登录；否则按 [mineLoggedIn] 投影。
 * 本函数不触发取数，仅经 onRefresh 由调用方发起。
 */
@Composable
internal fun rememberMineCardsData(): MineCardsData? {
    val switches by BenefitCenterSwitch.switches.collectAsState()
    if (!mineCardsEnabled(switches)) return null
    // The lookup is remembered with no keys, so it runs once. A missing Koin or a missing binding
    // returns null, and the caller then renders no section at all.
    val repo = remember { KoinPlatform.getKoinOrNull()?.getOrNull<BenefitRepository>() } ?: return null
    val snapshot by repo.mine.collectAsState()
    val loadState by repo.loadState.collectAsState()
    val catalog by repo.catalog.collectAsState()
    // DI 缺鉴权域 → 视为已登录（展示）；登录态经 StateFlow 观察。
    val authRepo = remember { KoinPlatform.getKoin().getOrNull<AuthRepository>() }
    val loginState: LoginState? = authRepo?.loginState?.collectAsState()?.value
    val scope = rememberCoroutineScope()
    // 冷启动快填：repo 内存快照为空时从 Store 读种子；登录态变化时重读。
    val store = remember { KoinPlatform.getKoinOrNull()?.getOrNull<BenefitMineSnapshotStore>() }
    // The seed is read again whenever loginState changes. Once the repository has a snapshot, the
    // seed is dropped to null.
    val seed = if (snapshot == null) remember(loginState) { store?.peekSeed() } else null
    // The value is a lambda, so each call reads the current server time. The repository gate is
    // preferred, and the seed's gate is used only when the repository gate returns null.
    val serverNowMs = remember(repo, seed) { { repo.gate.serverNowMs() ?: seed?.gate?.serverNowMs() } }
    val loggedIn = if (authRepo == null) true else mineLoggedIn(loginState)
    val onRefresh: () -> Unit = remember(scope, repo) {
        {
            scope.launch {
                // Without a session nothing is fetched. The two child launches run at the same
                // time, and runCatching keeps a failure in one from cancelling the other.
                if (authRepo != null && authRepo.loginState.value !is LoginState.LoggedIn) return@launch
                launch { runCatching { repo.refreshMine() } }
                launch { runCatching { repo.ensureCatalog() } }
            }
        }
    }
    return MineCardsData(
        mine = snapshot ?: seed?.snapshot,
        loadState = loadState,
        skus = (catalog?.skus ?: seed?.skus).orEmpty(),
        serverNowMs = serverNowMs,
        loggedIn = loggedIn,
        retry = onRefresh,
    )
}

/** 登录态投影：LoggedIn→true / LoggedOut→false / Unknown→null（展示 loading，不一上来误判未登录）。 */
internal fun mineLoggedIn(state: LoginState?): Boolean? = when (state) {
    is LoginState.LoggedIn -> true
    LoginState.LoggedOut -> false
    LoginState.Unknown, null -> null
}

/** 显示层行为（纯函数可测）：loggedIn=false→LoggedOut（不展示）；snapshot 有→Ready；
 *  loggedIn=null 且 snapshot 无→Loading；loggedIn=true 且 snapshot 无→
 *  Idle/Loading→Loading，其余→Failed。 */
internal fun mineLoadUi(snapshot: MyBenefitsSnapshot?, loadState: BenefitLoadState, loggedIn: Boolean?): MineLoadUi = when {
    // Order matters. Logged out wins even over a snapshot, and a snapshot wins over unknown login.
    // For example, loggedIn=true, no snapshot and a load state other than Idle or Loading gives
    // Failed.
    loggedIn == false -> MineLoadUi.LoggedOut
    snapshot != null -> MineLoadUi.Ready
    loggedIn == null -> MineLoadUi.Loading
    loadState == BenefitLoadState.Idle || loadState == BenefitLoadState.Loading -> MineLoadUi.Loading
    else -> MineLoadUi.Failed
}

/** 存在生效中的卡或带激活期限的未使用卡时需定时刷新。 */
internal fun mineCardsNeedTick(cards: List<CardInstance>): Boolean = cards.any {
    // Expired cards, and unused cards with no activation deadline, never cause ticking.
    it.status == CardInstanceStatus.ACTIVE || (it.status == CardInstanceStatus.UNUSED && it.activateBeforeMs != null)
}

/** 对齐到下一个 60s 整数倍（至少 1s）；serverNowMs 未就绪给满间隔 60s。 */
internal fun mineCardsNextTickDelayMs(serverNowMs: Long?): Long =
    if (serverNowMs == null) 60_000L
    else (60_000L - serverNowMs.mod(60_000L)).coerceAtLeast(1_000L)

/**
 * 卡片显示名（纯函数可测）：卡实例 [CardInstance.name]（非空白）→ SKU 目录按 skuId 查 → skuId 原文。
 */
internal fun mineCardName(card: CardInstance, skuName: (String) -> String?): String =
    card.name?.takeIf { it.isNotBlank() } ?: skuName(card.skuId) ?: card.skuId
