/*
 * Shop category snapshot: an optional version plus two separate lists of ShopNode trees, top-level
 * and card groups.
 */
package com.yy.myuko.shared.domain.benefit

data class ShopCategoryTree(
    val version: String?,
    val tops: List<ShopNode>,
    val cardGroups: List<ShopNode>,
)
