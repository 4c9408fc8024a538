package com.yy.myuko.shared.domain.benefit

/** 权益购买订单状态。 */
enum class BenefitOrderStatus { PENDING, SUCCESS, FAILED }
