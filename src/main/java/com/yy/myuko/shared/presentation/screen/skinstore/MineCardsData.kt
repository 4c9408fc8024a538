/*
 * Holds read-only inputs for the mine tab's cards and derives the card instances from the benefit
 * snapshot.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import com.yy.myuko.shared.domain.benefit.ShopTree

/**
 * 我的页卡片数据：权益快照、加载状态、SKU 列表、服务器时间与重试入口。
 * [cardInstances] = 过滤隐藏项后展开的全部卡实例。
 */
internal class MineCardsData(
    val mine: MyBenefitsSnapshot?,
    val loadState: BenefitLoadState,
    val skus: List<BenefitSku>,
    val serverNowMs: () -> Long?,
    val loggedIn: Boolean?,
    val retry: () -> Unit,
) {
    /**
     * This is recomputed on every read. A null snapshot or item map yields an empty list, and
     * hidden items are dropped before their card instances are flattened.
     */
    val cardInstances: List<CardInstance>
        get() = mine?.mine?.items?.values
            .orEmpty()
            .filterNot { ShopTree.isHiddenMineItem(it.benefitKey, null) }
            .flatMap { it.cardInstances }
}
