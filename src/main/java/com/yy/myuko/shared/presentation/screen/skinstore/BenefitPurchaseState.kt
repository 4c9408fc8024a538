package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitPendingKind
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.CardInstance

/** What a purchase acts on: buying a SKU, or activating an owned card. */
sealed interface BenefitPurchaseTarget {
    val kind: BenefitPendingKind
    val targetId: String

    data class Buy(val sku: BenefitSku) : BenefitPurchaseTarget {
        override val kind: BenefitPendingKind get() = BenefitPendingKind.BUY
        override val targetId: String get() = sku.skuId
    }

    data class Activate(val card: CardInstance, val sku: BenefitSku?) : BenefitPurchaseTarget {
        override val kind: BenefitPendingKind get() = BenefitPendingKind.ACTIVATE
        override val targetId: String get() = card.id
    }
}

/**
 * [confirming] waits for the user's confirmation; [target] is being executed; [pendingKey] is the
 * order key of a purchase whose result is not known yet; [coinBalance] is null until read.
 */
data class BenefitPurchaseState(
    val coinBalance: Long? = null,
    val confirming: BenefitPurchaseTarget? = null,
    val target: BenefitPurchaseTarget? = null,
    val pendingKey: String? = null,
) {
    /** A purchase runs, or one waits for its result. */
    val isBusy: Boolean get() = target != null || pendingKey != null

    val inFlightTarget: BenefitPurchaseTarget? get() = target
}

sealed interface BenefitPurchaseAction {
    /** The app went to the foreground or the background. */
    data class ChangeAppForeground(val foreground: Boolean) : BenefitPurchaseAction

    data object Open : BenefitPurchaseAction

    data object RefreshBalance : BenefitPurchaseAction

    /** Asks to buy: opens the confirmation. */
    data class RequestBuy(val sku: BenefitSku) : BenefitPurchaseAction

    /** Buys at once, from the exchange sheet. */
    data class Exchange(val sku: BenefitSku) : BenefitPurchaseAction

    data class RequestActivate(val card: CardInstance, val sku: BenefitSku?) : BenefitPurchaseAction

    data object Dismiss : BenefitPurchaseAction

    data object Confirm : BenefitPurchaseAction
}

/** The outcome a purchase reports to telemetry. */
enum class BenefitPurchaseTelemetryResult(val code: String) {
    SUCCESS("success"),
    DUPLICATE("duplicate"),
    FAILED("failed"),
    PROCESSING("processing"),
    REJECTED("rejected"),
    UNCERTAIN("uncertain"),
    RECHECK_SUCCESS("recheck_success"),
    NO_COINS("no_coins"),
}
