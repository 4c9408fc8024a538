/*
 * Describes one category with its parent link, display fields, sort position, status code and
 * channel flag.
 */
package com.yy.myuko.shared.domain.category.model

data class Category(
    val id: String,
    val parentId: String,
    val name: String,
    val code: String,
    val icon: String,
    val description: String,
    val sortOrder: Int,
    val status: Int,
    val isChannel: Boolean,
)
