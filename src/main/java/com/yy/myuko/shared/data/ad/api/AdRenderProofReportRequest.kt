package com.yy.myuko.shared.data.ad.api

import kotlinx.serialization.Serializable

/**
 * 广告渲染证明的上报请求。
 */
@Serializable
data class AdRenderProofReportRequest(
    val appId: String,
    val deviceId: String,
    val placementId: String,
    val transId: String,
    val rendered: Boolean,
    val frames: Int,
    val dwellMs: Long,
    val nonce: String,
    val issuedAtMs: Long,
    val sig: String,
)
