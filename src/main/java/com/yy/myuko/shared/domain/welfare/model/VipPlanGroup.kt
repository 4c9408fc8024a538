package com.yy.myuko.shared.domain.welfare.model

/** 按档位分组的套餐。 */
data class VipPlanGroup(
    val name: String,
    val levelId: String,
    val plans: List<ExchangePlan>,
    val maxDevices: Int,
    val maxConcurrentDevices: Int,
    val dailyDownloadLimit: Int,
    val dailyCastDuration: Long?,
)
