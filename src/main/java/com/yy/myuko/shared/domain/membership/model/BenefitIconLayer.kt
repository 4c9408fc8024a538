package com.yy.myuko.shared.domain.membership.model

/**
 * 权益图标的单个图层：
 * - [url]：图层资源 URL。
 * - [tint]：图层着色。
 */
data class BenefitIconLayer(
    val url: String,
    val tint: BenefitIconTint,
)
