package com.yy.myuko.shared.domain.ad.renderproof

/**
 * 一份曝光凭证：一次广告会话所累积的展示度量。
 * [sig] 为凭证签名；[nonce]/[issuedAtMs] 为随机数与签发时间。
 */
data class AdRenderProof(
    val appId: String,
    val deviceId: String,
    val placementId: String?,
    val transId: String?,
    val rendered: Boolean,
    val frames: Int,
    val dwellMs: Long,
    val nonce: String,
    val issuedAtMs: Long,
    val sig: String,
)
