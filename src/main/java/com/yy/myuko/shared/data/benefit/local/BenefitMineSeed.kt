package com.yy.myuko.shared.data.benefit.local

import com.yy.myuko.shared.domain.benefit.BenefitGate
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import com.yy.myuko.shared.domain.benefit.ShopNode

/** peek 封包：my-benefits 快照 + 目录 sku + 顶层节点。 */
class BenefitMineSeed(
    val snapshot: MyBenefitsSnapshot,
    val skus: List<BenefitSku>,
    val tops: List<ShopNode>,
    monotonicNowMs: () -> Long,
) {
    /** 门控读取本封包的快照，目录判定恒为就绪。 */
    val gate = BenefitGate(catalogReady = { true }, mine = { snapshot }, monotonicNowMs = monotonicNowMs)
}
