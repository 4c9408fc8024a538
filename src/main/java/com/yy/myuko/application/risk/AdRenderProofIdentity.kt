package com.yy.myuko.application.risk

/**
 * 广告渲染证明上报署名（appId/deviceId）。
 */
data class AdRenderProofIdentity(val appId: String, val deviceId: String)
