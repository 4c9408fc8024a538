package com.yy.myuko.shared.domain.benefit

import kotlinx.serialization.Serializable

/** 待办权益动作种类：BUY=购买｜ACTIVATE=激活。 */
@Serializable
enum class BenefitPendingKind { BUY, ACTIVATE }
