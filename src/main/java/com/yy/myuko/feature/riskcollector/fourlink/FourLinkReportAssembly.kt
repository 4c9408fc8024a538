package com.yy.myuko.feature.riskcollector.fourlink

/**
 * 公共组装器：持有 nonce、riskVersion、采集数据与安全环境，按上报来源组装出待签名的
 * [FourLinkReportRequest]，供 [FourLinkReporter] 加签并发送。
 */
data class FourLinkReportAssembly(
    private val nonce: String,
    private val riskVersion: Long,
    private val collected: Map<String, String>,
    private val secureEnv: FourLinkSecureEnv
) {
    /**
     * 按指定上报来源构造待签名请求（reportSig 留空，由 Signer 在 signingPayload
     * 上计算后填入）。
     */
    fun toRequest(source: ReportSource): FourLinkReportRequest =
        FourLinkReportRequest(
            nonce = nonce,
            riskVersion = riskVersion,
            source = source,
            collected = collected,
            secureEnv = secureEnv
            // reportSig 默认空串，待签名
        )
}
