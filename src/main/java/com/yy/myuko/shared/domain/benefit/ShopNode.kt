package com.yy.myuko.shared.domain.benefit

/** 分类树节点（递归，自带 children，不存 parentId）。 */
data class ShopNode(
    val id: String,
    val name: String,
    val sort: Int = 0,
    val visible: Boolean = true,
    val children: List<ShopNode> = emptyList(),
)
