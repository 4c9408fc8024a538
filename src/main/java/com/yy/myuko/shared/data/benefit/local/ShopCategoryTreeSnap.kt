/*
 * Converts the category tree both ways between its serializable snapshot and the domain
 * ShopCategoryTree. Each of the two top-level lists goes through ShopNodeSnap one element at a
 * time, and mapping keeps list order.
 */
package com.yy.myuko.shared.data.benefit.local

import com.yy.myuko.shared.domain.benefit.ShopCategoryTree
import com.yy.myuko.shared.domain.benefit.ShopNode
import kotlinx.serialization.Serializable

/**
 * 分类树的序列化形状(`@Serializable` 树状结构)。反序列化后经 [toDomain] 转域模型
 * [ShopCategoryTree],反向经 [of] 由域模型构造。
 */
@Serializable
data class ShopCategoryTreeSnap(
    val version: String? = null,
    val tops: List<ShopNodeSnap> = emptyList(),
    val cardGroups: List<ShopNodeSnap> = emptyList(),
) {
    /**
     * When decoded data leaves out fields, the constructor defaults fill them in: version becomes
     * null and both lists become empty. So this never has to handle a missing list.
     */
    fun toDomain(): ShopCategoryTree = ShopCategoryTree(
        version = version,
        tops = tops.map { it.toDomain() },
        cardGroups = cardGroups.map { it.toDomain() },
    )

    companion object {
        fun of(t: ShopCategoryTree): ShopCategoryTreeSnap = ShopCategoryTreeSnap(
            version = t.version,
            tops = t.tops.map { ShopNodeSnap.of(it) },
            cardGroups = t.cardGroups.map { ShopNodeSnap.of(it) },
        )
    }
}
