/*
 * Declares the benefit store contract: state flows for catalog, category tree, my-benefits
 * snapshot and load state, plus suspend calls for refresh, purchase, card activation and order
 * lookup by idempotency key. ensureCatalog is built on refresh. A top-level helper sorts
 * DomainError values into those that mean the request surely never reached the server.
 */
package com.yy.myuko.shared.domain.benefit

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import kotlinx.coroutines.flow.StateFlow

/** 权益商店（皮肤、字体、弹幕皮肤、卡券）：目录、「我的」权益、购买与激活。实现在 data 层。 */
interface BenefitRepository {
    val catalog: StateFlow<BenefitCatalog?>
    val categories: StateFlow<ShopCategoryTree?>
    val mine: StateFlow<MyBenefitsSnapshot?>
    val loadState: StateFlow<BenefitLoadState>

    /** 按当前「我的」快照判定是否拥有某项权益。 */
    val gate: BenefitGate

    /** 重新拉取目录、分类与「我的」。 */
    suspend fun refresh(): Either<DomainError, Unit>

    suspend fun refreshMine(): Either<DomainError, Unit>

    /** 目录尚未载入时经 [refresh] 拉取；已载入则不发请求。 */
    suspend fun ensureCatalog() {
        // Only a null catalog triggers a fetch. The Either from refresh is dropped, so a failure
        // leaves catalog null and the next call tries again.
        if (catalog.value == null) refresh()
    }

    /** 同 [refresh]；请求已发出（得到服务端答复）时为 true。 */
    suspend fun refreshReportingSent(): Boolean

    /** 用金币购买 [skuId]；[orderKey] 为幂等键，重复提交不重复扣费。 */
    suspend fun buy(skuId: String, orderKey: String): Either<DomainError, BenefitBuyResult>

    /** 激活一张未使用的卡。 */
    suspend fun activate(cardId: String, orderKey: String): Either<DomainError, BenefitActivateResult>

    /** 按幂等键查询订单。 */
    suspend fun orderStatus(orderKey: String): Either<DomainError, BenefitOrderLookup>

    /** 回到前台：目录或「我的」过期时刷新。 */
    suspend fun onForeground()
}

/**
 * benefitKey is nullable, so callers must handle an activation result that names no benefit.
 */
data class BenefitActivateResult(val cardId: String, val benefitKey: String?)

data class BenefitOrderLookup(val found: Boolean, val status: BenefitOrderStatus?)

/** 请求未送达服务端（无连接、DNS、SSL 握手失败）：服务端肯定没有处理。 */
fun DomainError.isBenefitRequestNotSent(): Boolean =
    (this is DomainError.Network.NoConnection && this !is DomainError.Network.NoConnection.ResultUncertain) ||
        this is DomainError.Network.DNS || this is DomainError.Network.SSL

/**
 * NoConnection counts as not sent except its ResultUncertain subtype, and DNS and SSL always
 * count. Without the JvmName this function and the extension would both compile to the same static
 * signature and clash.
 */
@JvmName("isBenefitRequestNotSentOf")
fun isBenefitRequestNotSent(error: DomainError): Boolean = error.isBenefitRequestNotSent()
