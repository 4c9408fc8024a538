/*
 * Builds the benefit-center purchase entry: rememberBenefitPurchaseUi checks the switches, then
 * wires BenefitPurchaseViewModel, the repository flows, lifecycle events and one-shot side effects
 * into local Compose state, and packs all of it into a BenefitPurchaseUi facade. Buttons and
 * dialogs read that facade and send every user action back through onAction, which records
 * exchange and direct-buy SKUs before forwarding to the VM. Succeeded and BuyFailed effects then
 * check those SKU sets to choose between a toast, the exchange-success dialog or the retry dialog.
 * Pure helpers format the coin-short, charge and toast copy.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import com.yy.myuko.shared.domain.benefit.ShopTree
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.InButtonSpinner
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import org.koin.mp.KoinPlatform
import kotlin.time.Clock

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
        // With no SKU for this benefit key there is nothing to buy, so the caller stays on the
        // apply path.
        val sku = skuForBenefitKey(benefitKey) ?: return null
        // Checked before offerBuyInsteadOfApply, so a SKU that is requesting or awaiting arrival
        // is returned even when buyOn or serverDataReady is false.
        if (isProcessing(sku.skuId)) return sku // 在途中直接返回该 SKU
        // The badge is looked up by skuId and may be null. The switch and readiness flags are
        // passed through unchanged.
        return sku.takeIf { offerBuyInsteadOfApply(it, badges[it.skuId], buyOn, serverDataReady) }
    }
}

/** 金币不足提示行；任一值缺失则该行省略，两值都缺失返回空列表。 */
fun coinShortLines(price: Long?, balance: Long?): List<String> = buildList {
    if (price != null) add("商品价 $price 金币")
    if (balance != null) add("当前余额 $balance 金币")
    // The shortfall line appears only when both values are known and the price is higher. Price
    // 120 with balance 80 gives three lines ending "还差 40 金币". Price 50 with balance 80 gives just
    // the first two lines.
    if (price != null && balance != null && price > balance) add("还差 ${price - balance} 金币")
}

/** 本次扣除与结余文案；start==0 或两者皆空时返回 null（不展示）。 */
fun benefitChargeText(start: Long?, balance: Long?): String? = when {
    // Checked first, so a zero charge hides the text even when a balance is known: (0, 500) gives
    // null.
    start == 0L -> null
    // Cost 30 with balance 70 gives both parts. Cost 30 with a null balance falls to the next
    // branch, which shows only the deduction. A null cost with balance 70 shows only the balance.
    start != null && balance != null -> "本次扣除 $start 金币，余额 $balance 金币"
    start != null -> "本次扣除 $start 金币"
    balance != null -> "余额 $balance 金币"
    else -> null
}

/** 成功 toast：有费用行时附在成功语后用全角逗号相连，否则保持原样。 */
fun successToastText(effect: BenefitPurchaseEffect.Succeeded): String {
    val charge = benefitChargeText(effect.coinCost, effect.coinBalance)
    // A message "兑换成功" with cost 30 and balance 70 becomes "兑换成功，本次扣除 30 金币，余额 70 金币".
    return if (charge != null) "${effect.message}，$charge" else effect.message
}

/**
 * 装载购买 VM 与副作用接线，返回购买 UI 门面。
 * 福利中心或金币购买开关关闭时返回 null，入口不渲染；
 * [checkActivatable] 为真且可激活时仍返回门面。
 * [onSucceeded]：购买 / 兑换成功回调，默认空实现。
 */
@Composable
fun rememberBenefitPurchaseUi(
    onOpenWelfare: () -> Unit,
    onSucceeded: (BenefitPurchaseEffect.Succeeded) -> Unit = {},
    checkActivatable: Boolean = false,
): BenefitPurchaseUi? {
    val gate by BenefitCenterSwitch.switches.collectAsState()
    val opGates by BenefitCenterSwitch.opGates.collectAsState()
    // The facade is returned if both the center and coin-purchase switches are on, or if the
    // caller asked for checkActivatable and activation is open. For example, center on,
    // coinPurchase off, checkActivatable true and activatable true still returns a facade.
    if (!(gate.center && gate.coinPurchase) && !(checkActivatable && opGates.activatable)) return null
    // The VM is created once per ViewModelStoreOwner. Its state is re-read into a plain snapshot
    // on each recomposition.
    val vm = viewModel { BenefitPurchaseViewModel() }
    val state = stateCollectAsStateWithLifecycle(vm).value
    val toaster = LocalToaster.current
    // Remembered so the Koin lookup runs once. getOrNull yields null when nothing is registered,
    // and then mine and catalog are null, skus is empty, serverDataReady is false and the clock
    // falls back to system time.
    val repository: BenefitRepository? = remember { KoinPlatform.getKoin().getOrNull<BenefitRepository>() }
    // 金币余额快照与商品目录；未装配仓库时为 null。
    val mine = repository?.mine?.collectAsState()?.value
    val catalog = repository?.catalog?.collectAsState()?.value
    // The side-effect collector below is launched once per VM. It reads this updated holder so it
    // sees the latest catalog rather than the one captured at launch.
    val currentCatalog by rememberUpdatedState(catalog)

    // 已确认购买、等待到账的皮肤 / 字体 SKU。
    var awaitingSkuIds by remember { mutableStateOf(emptySet<String>()) }
    // 经门面 onAction 发起兑换的 SKU。
    var exchangeSkuIds by remember { mutableStateOf(emptySet<String>()) }
    var exchangeSuccess by remember { mutableStateOf<BenefitSku?>(null) }
    var coinShort by remember { mutableStateOf<BenefitPurchaseEffect.CoinShort?>(null) }
    var exchangeCharge by remember { mutableStateOf<BenefitPurchaseEffect.Succeeded?>(null) }
    // 发起过兑换的 SKU（含重试）。
    var directSkuIds by remember { mutableStateOf(emptySet<String>()) }
    var buyFailed by remember { mutableStateOf<BenefitPurchaseEffect.BuyFailed?>(null) }
    // Records whether the pending failure came from an exchange started through the facade's
    // onAction, so a retry can mark that SKU as an exchange again.
    var buyFailedFromExchange by remember { mutableStateOf(false) }

    // 一次性副作用按 [BenefitPurchaseEffect] 分流，不混进常驻状态。
    LaunchedEffect(vm) {
        // Collects for as long as this VM stays in composition. ShowMessage, Confirming and any
        // other effect are dropped here.
        vm.sideEffects.collect { effect ->
            when (effect) {
                is BenefitPurchaseEffect.CoinShort -> coinShort = effect
                is BenefitPurchaseEffect.Succeeded -> {
                    // The SKU may be null when the catalog is missing or does not list the id. In
                    // that case the category check below fails and exchangeSuccess becomes null.
                    val sku = currentCatalog?.skus?.firstOrNull { it.skuId == effect.skuId }
                    // Only skins and fonts that went through Exchange (directSkuIds) start waiting
                    // for arrival. A successful confirmed buy of another category is never added.
                    if (effect.skuId in directSkuIds &&
                        (sku?.category == BenefitCategory.APP_SKIN || sku?.category == BenefitCategory.FONT)
                    ) {
                        awaitingSkuIds = awaitingSkuIds + effect.skuId
                    }
                    // Exchanges started through the facade get the success dialog plus charge
                    // text. Every other success only gets a toast built from the same effect.
                    if (effect.skuId in exchangeSkuIds) {
                        exchangeSuccess = sku
                        exchangeCharge = effect
                    } else {
                        toaster.show(successToastText(effect))
                    }
                    // The caller is notified after local state is updated. The SKU then leaves
                    // both request sets, so a later, separate success for it falls back to the
                    // toast path.
                    onSucceeded(effect)
                    exchangeSkuIds = exchangeSkuIds - effect.skuId
                    directSkuIds = directSkuIds - effect.skuId
                }
                is BenefitPurchaseEffect.BuyFailed -> {
                    val target = effect.target
                    // An Activate target, or a Buy that was not started through the facade's
                    // exchange, resets this flag to false.
                    buyFailedFromExchange =
                        target is BenefitPurchaseTarget.Buy && target.sku.skuId in exchangeSkuIds
                    buyFailed = effect
                }
                else -> Unit
            }
        }
    }
    // 首次 ON_RESUME 打开购买流程，之后每次刷新余额。
    val resumed = remember(vm) { BooleanArray(1) }
    // The first resume opens the flow. Every later resume, such as returning from another screen,
    // only refreshes the balance.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (resumed[0]) {
            vm.dispatchAction(BenefitPurchaseAction.RefreshBalance)
        } else {
            resumed[0] = true
            vm.dispatchAction(BenefitPurchaseAction.Open)
        }
    }
    // 前后台切换转发给 VM。
    DisposableEffect(vm) {
        // Foreground changes come from platformLifecycleOwner, not the local composition owner.
        // addObserver replays events up to the current state, so an owner that is already started
        // sends ChangeAppForeground(true) at once.
        val lifecycle = platformLifecycleOwner.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> vm.dispatchAction(BenefitPurchaseAction.ChangeAppForeground(true))
                Lifecycle.Event.ON_STOP -> vm.dispatchAction(BenefitPurchaseAction.ChangeAppForeground(false))
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops forwarding when this leaves composition or the VM
        // instance changes.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // 在途购买的皮肤 / 字体若已发起过兑换，记入待到账集合。
    val inFlightBuy = (state.inFlightTarget as? BenefitPurchaseTarget.Buy)?.sku
    // Keyed by skuId, so this reruns whenever the in-flight buy target changes. A null target does
    // nothing.
    LaunchedEffect(inFlightBuy?.skuId) {
        val buySku = inFlightBuy ?: return@LaunchedEffect
        if (buySku.skuId in directSkuIds &&
            (buySku.category == BenefitCategory.APP_SKIN || buySku.category == BenefitCategory.FONT)
        ) awaitingSkuIds = awaitingSkuIds + buySku.skuId
    }

    // Bookkeeping happens only while the VM is not busy, but the action is always forwarded.
    // Confirm on a confirming skin/font Buy marks it as awaiting, and Exchange marks the SKU as
    // directly requested.
    val dispatch: (BenefitPurchaseAction) -> Unit = { action ->
        if (!state.isBusy) {
            // 仅用户确认的皮肤 / 字体购买记入待到账集合。
            (state.confirming as? BenefitPurchaseTarget.Buy)?.sku
                ?.takeIf { action == BenefitPurchaseAction.Confirm &&
                    (it.category == BenefitCategory.APP_SKIN || it.category == BenefitCategory.FONT) }
                ?.let { awaitingSkuIds = awaitingSkuIds + it.skuId }
            if (action is BenefitPurchaseAction.Exchange) {
                directSkuIds = directSkuIds + action.sku.skuId
            }
        }
        vm.dispatchAction(action)
    }

    // Arguments are positional and must follow the constructor order. onOpenWelfare fills
    // onEarnCoins, and the combined switch fills buyOn.
    return BenefitPurchaseUi(
        state,
        awaitingSkuIds,
        repository?.gate?.usingServerData() == true,
        mine,
        catalog?.skus.orEmpty(),
        { repository?.gate?.serverNowMs() ?: Clock.System.now().toEpochMilliseconds() },
        { action ->
            if (action is BenefitPurchaseAction.Exchange && !state.isBusy) {
                // Facade exchanges go into exchangeSkuIds here and into directSkuIds inside
                // dispatch. Their success therefore opens the dialog and, for skins and fonts,
                // waits for arrival.
                exchangeSkuIds = exchangeSkuIds + action.sku.skuId
            }
            dispatch(action)
        },
        opGates.activatable,
        gate.center && gate.coinPurchase,
        onOpenWelfare,
        exchangeSuccess,
        { exchangeSuccess = null },
        coinShort,
        { coinShort = null },
        exchangeCharge,
        buyFailed,
        { buyFailed = null },
        {
            val target = buyFailed?.target
            // The target is read before buyFailed is cleared, because clearing closes the retry
            // dialog.
            buyFailed = null
            when (target) {
                is BenefitPurchaseTarget.Buy -> {
                    // Only an exchange that originally came through the facade is re-marked, so
                    // its retried success shows the dialog again.
                    if (buyFailedFromExchange && !state.isBusy) {
                        exchangeSkuIds = exchangeSkuIds + target.sku.skuId
                    }
                    // Any failed Buy target is retried as an Exchange of the same SKU through
                    // dispatch, which re-adds it to directSkuIds.
                    dispatch(BenefitPurchaseAction.Exchange(target.sku))
                }
                is BenefitPurchaseTarget.Activate -> dispatch(
                    BenefitPurchaseAction.RequestActivate(target.card, target.sku),
                )
                // With no pending failure, the dialog just closes and nothing is retried.
                null -> Unit
            }
        },
    )
}

/** 福利中心卡片购买 / 兑换按钮：点击只发出 `RequestBuy`。 */
@Composable
fun BenefitBuyButton(
    sku: BenefitSku,
    badge: BenefitBadge?,
    purchase: BenefitPurchaseUi,
    modifier: Modifier = Modifier,
) {
    val label = benefitBuyButtonLabel(sku, badge, purchase.buyOn)
    val workingTarget = purchase.isProcessing(sku.skuId)
    // The button is hidden when there is no label and nothing is in flight for this SKU. A SKU
    // that is in flight still shows a spinner button even without a label.
    if (label == null && !workingTarget) return
    // Any in-flight purchase, even for another SKU, disables every buy button through
    // purchase.busy.
    BenefitActionButton(
        label = label ?: "",
        loading = workingTarget,
        enabled = !purchase.busy,
        modifier = modifier.semantics {
            // While processing, the label is left out of the accessibility description, so a
            // spinner does not announce stale text.
            contentDescription = benefitBuyContentDescription(sku, label.takeUnless { workingTarget })
        },
        onClick = { purchase.onAction(BenefitPurchaseAction.RequestBuy(sku)) },
    )
}

/**
 * Shared small button: while loading, the spinner replaces the label in the same colour.
 */
@Composable
private fun BenefitActionButton(
    label: String,
    loading: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    SmallButton(
        modifier = modifier,
        shape = MyukoTheme.shapes.small,
        enabled = enabled,
        onClick = onClick,
    ) {
        if (loading) {
            InButtonSpinner(color = MyukoTheme.colorScheme.textAndIconColorAnti)
        } else {
            SingleText(
                label,
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                style = MyukoTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Hosts all three purchase dialogs. A null ui hides every one of them. The confirm dialog shows
 * only when the VM is confirming a target and benefitConfirmCopy yields copy for it.
 */
@Composable
fun BenefitPurchaseConfirmDialog(ui: BenefitPurchaseUi?, showAnimation: Boolean = false) {
    BenefitCoinShortDialog(ui, showAnimation)
    BenefitBuyFailedDialog(ui, showAnimation)
    // benefitConfirmCopy gets the "mine" snapshot, which may be null. A null result keeps the
    // dialog hidden.
    val copy = ui?.state?.confirming?.let { benefitConfirmCopy(it, ui.mine?.mine) }
    ConfirmDialog(
        visible = copy != null,
        onDismiss = { ui?.onAction?.invoke(BenefitPurchaseAction.Dismiss) },
        onConfirm = { ui?.onAction?.invoke(BenefitPurchaseAction.Confirm) },
        confirmText = copy?.confirmText ?: "确定",
        showAnimation = showAnimation,
    ) {
        copy?.let { confirm ->
            SingleText(
                confirm.title,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                style = MyukoTheme.typography.bodyLarge,
            )
            // The first line is styled as the primary statement, and the lines after it use
            // smaller, muted text.
            confirm.lines.forEachIndexed { index, line ->
                SingleText(
                    line,
                    maxLines = 3,
                    color = if (index == 0) MyukoTheme.colorScheme.textAndIconColorPrimary else MyukoTheme.colorScheme.textAndIconColorAverage,
                    textAlign = TextAlign.Center,
                    style = if (index == 0) {
                        MyukoTheme.typography.bodyMedium
                    } else {
                        MyukoTheme.typography.bodySmall
                    },
                )
            }
        }
    }
}

/**
 * Confirming clears the coin-short state first and then calls onEarnCoins, which
 * rememberBenefitPurchaseUi fills with onOpenWelfare. Dismissing only clears the state.
 */
@Composable
fun BenefitCoinShortDialog(ui: BenefitPurchaseUi?, showAnimation: Boolean = false) {
    val dialog = ui?.coinShort
    ConfirmDialog(
        visible = dialog != null,
        onDismiss = { ui?.onDismissCoinShort?.invoke() },
        onConfirm = {
            ui?.onDismissCoinShort?.invoke()
            ui?.onEarnCoins?.invoke()
        },
        confirmText = "去赚金币",
        showAnimation = showAnimation,
    ) {
        dialog?.let { coinShort ->
            SingleText(
                "金币不足",
                modifier = Modifier.testTag("coinShortDialog"),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                style = MyukoTheme.typography.bodyLarge,
            )
            // Lines with missing values are skipped, so a failure with neither price nor balance
            // shows only the title.
            coinShortLines(coinShort.price, coinShort.balance).forEach { line ->
                SingleText(
                    line,
                    maxLines = 2,
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    textAlign = TextAlign.Center,
                    style = MyukoTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
fun BenefitBuyFailedDialog(ui: BenefitPurchaseUi?, showAnimation: Boolean = false) {
    // Retry goes through onRetryBuyFailed, which clears buyFailed itself before re-dispatching.
    // Dismiss only clears it.
    val failed = ui?.buyFailed
    ConfirmDialog(
        visible = failed != null,
        onDismiss = { ui?.onDismissBuyFailed?.invoke() },
        onConfirm = { ui?.onRetryBuyFailed?.invoke() },
        confirmText = failed?.retryText ?: "重试",
        showAnimation = showAnimation,
    ) {
        failed?.let {
            SingleText(
                it.title,
                modifier = Modifier.testTag("benefitBuyFailedDialog"),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                style = MyukoTheme.typography.bodyLarge,
            )
            SingleText(
                it.message,
                maxLines = 2,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                textAlign = TextAlign.Center,
                style = MyukoTheme.typography.bodyMedium,
            )
        }
    }
}
