package com.yy.myuko.shared.domain.membership.model

/** 权益图标着色。 */
enum class BenefitIconTint { Member, Plain }
