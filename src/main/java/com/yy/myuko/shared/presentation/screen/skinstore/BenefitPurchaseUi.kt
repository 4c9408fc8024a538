package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import com.yy.myuko.shared.domain.benefit.ShopTree

/**
 * BenefitPurchaseUi — 把购买状态 + 在途 awaiting SKU + 各一次性效果打包成只读视图。
 * 它只是数据包，不持有行为；所有派发走 [onAction]。
 */
class BenefitPurchaseUi(
    val state: BenefitPurchaseState,
    private val awaitingSkuIds: Set<String>,
    /** 服务端数据是否就绪。 */
    val serverDataReady: Boolean,
    /** 服务端「我的」快照。 */
    val mine: MyBenefitsSnapshot?,
    /** SKU 列表。 */
    val skus: List<BenefitSku>,
    /** 当前服务端时间（ms）。 */
    private val serverNowMs: () -> Long,
    val onAction: (BenefitPurchaseAction) -> Unit,
    /** 激活能力开关。 */
    private val activateOn: Boolean,
    /** 购买能力开关。 */
    val buyOn: Boolean,
    /** 「赚币」入口，可为 null。 */
    val onEarnCoins: (() -> Unit)?,
    /** 兑换/购买成功的 SKU；null=无。 */
    val exchangeSuccess: BenefitSku?,
    val onDismissExchangeSuccess: () -> Unit,
    /** 余额不足效果；null=无。 */
    val coinShort: BenefitPurchaseEffect.CoinShort?,
    val onDismissCoinShort: () -> Unit,
    /** 兑换扣费成功效果；null=无。 */
    val exchangeCharge: BenefitPurchaseEffect.Succeeded?,
    /** 兑换失败重试态 [BenefitPurchaseEffect.BuyFailed]；null=无待重试。重试←[onRetryBuyFailed]，关闭→[onDismissBuyFailed]。 */
    val buyFailed: BenefitPurchaseEffect.BuyFailed?,
    val onDismissBuyFailed: () -> Unit,
    /** 重新触发失败的动作。 */
    val onRetryBuyFailed: () -> Unit,
) {
    /** 是否有购买请求在途（全局 busy 或存在 awaiting 的 SKU）。 */
    val busy: Boolean get() = state.isBusy || awaitingSkuIds.isNotEmpty()

    /** 该 targetId 是否在途（正在请求或仍在等待结果）。 */
    fun isProcessing(targetId: String): Boolean =
        state.inFlightTarget?.targetId == targetId || awaitingSkuIds.contains(targetId)

    /** 激活开关打开且 SKU 列表非空时可激活。 */
    val canActivate: Boolean get() = activateOn && skus.isNotEmpty()

    /** 「我的」中未隐藏权益的全部卡实例。 */
    val cardInstances: List<CardInstance>
        get() = mine?.mine?.items?.values.orEmpty()
            .filterNot { ShopTree.isHiddenMineItem(it.benefitKey, null) }
            .flatMap { it.cardInstances }

    /** 按 benefitKey 在 [skus] 中查找 SKU。 */
    fun skuForBenefitKey(benefitKey: String): BenefitSku? =
        skus.firstOrNull { it.benefitKey == benefitKey }

    /** 返回该走购买分支的 SKU：SKU 在途或 [offerBuyInsteadOfApply] 允许时返回该 SKU，否则 null。 */
    fun buyInsteadOfApply(
        benefitKey: String,
        badges: Map<String, BenefitBadge>,
    ): BenefitSku? {
        // The first SKU in skus with a matching benefitKey is used. If none matches, the apply
        // branch is never replaced by buy.
        val sku = skuForBenefitKey(benefitKey) ?: return null
        // This is checked before offerBuyInsteadOfApply, so a requesting or awaiting SKU keeps the
        // buy branch whatever that rule returns now.
        if (isProcessing(sku.skuId)) return sku // 在途中直接返回该 SKU
        // Badges are keyed by skuId, not benefitKey, and a missing badge is passed as null. buyOn
        // and serverDataReady are forwarded unchanged.
        return sku.takeIf { offerBuyInsteadOfApply(it, badges[it.skuId], buyOn, serverDataReady) }
    }
}
