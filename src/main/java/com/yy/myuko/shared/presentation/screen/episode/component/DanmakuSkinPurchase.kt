/*
 * Routes taps on locked danmaku skins and runs their purchase flow. DanmakuSkinPurchaseHost
 * handles each new option by asking danmakuSkinLockedAction for a decision: member guide, buy,
 * store or ignore. A buy first stores the tapped option in a map keyed by skuId, then asks the
 * purchase UI to buy. When the purchase succeeds, danmakuSkinPurchasedOption removes the matching
 * option from that map so it can be selected. A separate effect empties the map once the flow
 * reaches the coin-short state with nothing confirming and nothing in flight.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitPendingKind
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.presentation.navigation.SkinStoreRouter
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseAction
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseUi
import com.yy.myuko.shared.presentation.screen.skinstore.benefitBuyButtonLabel
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseConfirmDialog
import com.yy.myuko.shared.presentation.screen.skinstore.rememberBenefitPurchaseUi

/**
 * 决定 [option] 未解锁时点击应走的动作。
 *
 * 会员专属（[BenefitBadge.MemberFree]）未解锁时统一引导升级会员；其余情况下，没有购买 UI 时
 * 进商店，购买忙碌时忽略，否则有 sku 且有购买按钮文案时购买，不然进商店。
 *
 * @param skuOf 按 benefitKey 查对应 sku；找不到 sku 时降级进商店。
 */
internal fun danmakuSkinLockedAction(
    option: DanmakuSkinOption,
    hasPurchaseUi: Boolean,
    purchaseBusy: Boolean,
    skuOf: (benefitKey: String) -> BenefitSku?,
): DanmakuSkinLockedAction {
    // This check runs before the purchase-UI checks, so a member-only skin always leads to the
    // member guide, even with no purchase UI or a busy one.
    if (option.badge == BenefitBadge.MemberFree) {
        return DanmakuSkinLockedAction.OpenMemberGuide(option.memberLevelIds)
    }
    if (!hasPurchaseUi) return DanmakuSkinLockedAction.OpenSkinStore
    if (purchaseBusy) return DanmakuSkinLockedAction.Ignore
    // If no sku matches the benefitKey, the tap goes to the store instead of being dropped.
    val sku = skuOf(option.benefitKey) ?: return DanmakuSkinLockedAction.OpenSkinStore
    // Buy is returned only when benefitBuyButtonLabel gives a non-null label for this sku and
    // badge. A found sku with a null label still goes to the store.
    return if (benefitBuyButtonLabel(sku, option.badge, true) != null) {
        DanmakuSkinLockedAction.Buy(sku)
    } else {
        DanmakuSkinLockedAction.OpenSkinStore
    }
}

/**
 * 购买成功时，取回 [targetId] 对应的付费皮肤以便选中。
 *
 * 仅当类型为 BUY 且待购缓存里有该 sku 时命中，并将其从缓存中移除。
 */
internal fun danmakuSkinPurchasedOption(
    pendingBuys: MutableMap<String, DanmakuSkinOption>,
    kind: BenefitPendingKind,
    targetId: String,
): DanmakuSkinOption? = if (kind == BenefitPendingKind.BUY) pendingBuys.remove(targetId) else null

/**
 * 记录 [skuId] 对应的待购皮肤。
 *
 * 记录前先清空缓存，只保留最近一次发起的购买。
 */
internal fun danmakuSkinRecordPendingBuy(
    pendingBuys: MutableMap<String, DanmakuSkinOption>,
    skuId: String,
    option: DanmakuSkinOption,
) {
    // Clearing first keeps at most one entry, so a later success for an older skuId finds nothing
    // and selects nothing.
    pendingBuys.clear()
    pendingBuys[skuId] = option
}

/**
 * 弹幕样式专属的商店路由：用 category + focus 直达「弹幕皮肤」分组。
 */
internal fun danmakuSkinStoreRouter(): SkinStoreRouter =
    SkinStoreRouter("cosmetic", "danmaku_skin")

/**
 * 待购缓存（pendingBuys）应被清空的判定：没有待确认项、没有在途购买且处于金币不足状态。
 *
 * @param confirming 是否有待确认项
 * @param inFlight 当前购买是否在途
 * @param coinShort 是否已进入金币不足流程
 */
internal fun danmakuSkinPendingBuyShouldClear(
    confirming: Boolean,
    inFlight: Boolean,
    coinShort: Boolean,
): Boolean = !confirming && !inFlight && coinShort

/**
 * 弹幕皮肤购买流宿主：承接未解锁皮肤的点击（[option]），并挂载购买确认弹窗。
 *
 * @param onOpenWelfare 打开福利页。
 * @param onOpenSkinStore 打开皮肤商店。
 * @param onOpenMemberGuide 免费会员专属未解锁时，引导升级到允许的会员等级。
 * @param onRequestHandled 标记本次点击已处理。
 * @param onSelect 购买成功后选中该皮肤。
 */
@Composable
internal fun DanmakuSkinPurchaseHost(
    option: DanmakuSkinOption?,
    onRequestHandled: () -> Unit,
    onOpenWelfare: () -> Unit,
    onOpenSkinStore: () -> Unit,
    onOpenMemberGuide: (List<String>) -> Unit,
    onSelect: (DanmakuSkinOption) -> Unit = {},
) {
    // 待购缓存：skuId → 发起购买时点击的付费皮肤。
    val pendingBuys = remember { mutableMapOf<String, DanmakuSkinOption>() }
    // Read at success time, so onSuccess always calls the latest onSelect.
    val currentOnSelect = rememberUpdatedState(onSelect)
    // onSuccess selects only for a BUY success whose targetId is a recorded skuId. The entry is
    // removed on a hit, so a repeated success selects nothing.
    val ui = rememberBenefitPurchaseUi(
        onOpenWelfare = onOpenWelfare,
        onSucceeded = { effect ->
            danmakuSkinPurchasedOption(pendingBuys, effect.kind, effect.targetId)?.let(currentOnSelect.value)
        },
    )

    BenefitPurchaseConfirmDialog(ui, true)

    // 按弹窗状态判断是否清空待购缓存。
    val currentPurchase = rememberUpdatedState(ui)
    // Only the nullness of these three values matters. Using them as effect keys reruns the clear
    // check whenever any of them changes.
    val confirming = ui?.state?.confirming
    val coinShort = ui?.coinShort
    val inFlight = ui?.state?.inFlightTarget
    LaunchedEffect(confirming, coinShort, inFlight) {
        // Example: confirming and inFlight are both null while coinShort is non-null, so the map
        // is cleared. If a confirm is still open, nothing is cleared.
        if (danmakuSkinPendingBuyShouldClear(confirming != null, inFlight != null, coinShort != null)) pendingBuys.clear()
    }

    // effect 只随 option 重启，在 effect 内读取最新的购买 UI 与回调。
    val currentHandled = rememberUpdatedState(onRequestHandled)
    val currentOpenStore = rememberUpdatedState(onOpenSkinStore)
    val currentOpenMemberGuide = rememberUpdatedState(onOpenMemberGuide)
    LaunchedEffect(option) {
        // A null option means there is no tap to handle. The effect restarts only when option
        // changes, so an equal option arriving again is not handled twice.
        val o = option ?: return@LaunchedEffect
        // 先标记本次点击已处理，再分流。
        currentHandled.value.invoke()
        // The effect is keyed only on option, so it reads the purchase UI through state to get the
        // current one.
        val pui = currentPurchase.value
        // With no purchase UI, hasPurchaseUi is false and the tap goes to the store, unless the
        // skin is MemberFree.
        when (val decision = danmakuSkinLockedAction(o, pui != null, pui?.busy == true) { pui?.skuForBenefitKey(it) }) {
            is DanmakuSkinLockedAction.Buy -> {
                // Recorded before RequestBuy so that a success for this sku can find the option.
                danmakuSkinRecordPendingBuy(pendingBuys, decision.sku.skuId, o)
                // Buy is only returned when hasPurchaseUi was true, so pui is non-null on this
                // path.
                if (pui != null) pui.onAction(BenefitPurchaseAction.RequestBuy(decision.sku))
            }
            DanmakuSkinLockedAction.OpenSkinStore -> currentOpenStore.value.invoke()
            DanmakuSkinLockedAction.Ignore -> Unit
            is DanmakuSkinLockedAction.OpenMemberGuide -> currentOpenMemberGuide.value.invoke(decision.levelIds)
        }
    }
}
