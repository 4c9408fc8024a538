/*
 * Converts one category node and its whole subtree both ways between the serializable snapshot and
 * the domain ShopNode, keeping child order at every level.
 */
package com.yy.myuko.shared.data.benefit.local

import com.yy.myuko.shared.domain.benefit.ShopNode
import kotlinx.serialization.Serializable

/**
 * If decoded data leaves out sort, visible or children, the defaults give 0, true and no children.
 */
@Serializable
data class ShopNodeSnap(
    val id: String,
    val name: String,
    val sort: Int = 0,
    val visible: Boolean = true,
    val children: List<ShopNodeSnap> = emptyList(),
) {
    fun toDomain(): ShopNode = ShopNode(
        id = id, name = name, sort = sort, visible = visible,
        children = children.map { it.toDomain() },
    )

    companion object {
        // Recursion goes one call per tree level, and a node whose children list is empty ends
        // that branch.
        fun of(n: ShopNode): ShopNodeSnap = ShopNodeSnap(
            id = n.id, name = n.name, sort = n.sort, visible = n.visible,
            children = n.children.map { of(it) },
        )
    }
}
