package com.yy.myuko.feature.riskcollector.fourlink

/**
 * 由 [FourLinkReportAssembly.toRequest] 组装的待签名请求。
 *
 * @param nonce 一次性随机数
 * @param riskVersion 风控版本号
 * @param source 本条上报所属链路
 * @param collected 采集数据，字符串 map
 * @param secureEnv 安全环境侦测结果
 * @param reportSig 本链路对 [canonicalSigningPayload] 的签名结果
 *
 * Signer 对 [canonicalSigningPayload] 算出 sig，经 [withReportSig] 填入 reportSig，再由 ReportSender 发送。
 */
data class FourLinkReportRequest(
    private val nonce: String,
    private val riskVersion: Long,
    private val source: ReportSource,
    private val collected: Map<String, String> = emptyMap(),
    private val secureEnv: FourLinkSecureEnv = FourLinkSecureEnv(),
    private val reportSig: String = ""
) {
    /**
     * 待签名的规范化字符串（供 Signer.sign(String) 摘要并签名）。
     *
     * 字段间以 0x1F 分隔；collected / raw 等 Map 按 key 排序后拼接，条目间以 0x1E、键值间以 0x1D 分隔。
     */
    fun canonicalSigningPayload(): String = buildString {
        append(source.wire).append('\u001F')
        append(nonce).append('\u001F')
        append(riskVersion.toString()).append('\u001F')
        appendSortedMap(this, collected)
        append('\u001F')
        appendSecureEnv(this, secureEnv)
    }

    /**
     * 装配为上报链路实际使用的请求体 [FourLinkWireBody]。
     *
     * - 此处仅做 1:1 字段映射 + `source.wire` → `reportSource`。
     */
    fun toWireBody(): FourLinkWireBody = FourLinkWireBody(
        nonce = nonce,
        riskVersion = riskVersion,
        collected = collected,
        secureEnv = secureEnv,
        source = source.wire,
        reportSig = reportSig
    )

    /**
     * 返回一份仅替换 [reportSig] 的副本，其它字段不变。
     */
    fun withReportSig(sig: String): FourLinkReportRequest = copy(reportSig = sig)

    private companion object {
        fun appendSecureEnv(sb: StringBuilder, e: FourLinkSecureEnv) {
            sb.append(if (e.root) '1' else '0')
            sb.append(if (e.emulator) '1' else '0')
            sb.append(if (e.hook) '1' else '0')
            sb.append(if (e.debugger) '1' else '0')
            sb.append(if (e.repackaged) '1' else '0')
            sb.append(if (e.vpn) '1' else '0')
            sb.append('\u001D')
            appendSortedMap(sb, e.raw)
        }

        fun appendSortedMap(sb: StringBuilder, m: Map<String, String>) {
            m.keys.sorted().forEachIndexed { i, k ->
                if (i > 0) sb.append('\u001E')
                sb.append(k).append('\u001D').append(m[k].orEmpty())
            }
        }
    }
}
