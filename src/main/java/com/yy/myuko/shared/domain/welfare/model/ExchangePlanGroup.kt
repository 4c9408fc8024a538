/*
 * Groups exchange plans under one key, with optional level id and daily cast duration.
 */
package com.yy.myuko.shared.domain.welfare.model

data class ExchangePlanGroup(
    val key: String,
    val levelId: String = "",
    val name: String,
    val plans: List<ExchangePlan> = emptyList(),
    val dailyCastDuration: Long? = null
)
