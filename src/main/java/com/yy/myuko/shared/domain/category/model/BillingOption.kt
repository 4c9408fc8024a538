/*
 * Holds one billing choice with its display label and ordering position.
 */
package com.yy.myuko.shared.domain.category.model

data class BillingOption(
    val billing: String,
    val label: String,
    val order: Int,
)
