package com.yy.myuko.feature.riskcollector.dynscript

/**
 * 动态脚本验签的固定公钥（Base64 Ed25519，X.509 或 32 字节原始形式）：[rootKeys] 只用于验服务端下发的公钥列表，
 * [initialSigningKeys] 直接用于验 head / blob 的签名。
 */
data class DynScriptPinnedKeys(
    val rootKeys: List<String>,
    val initialSigningKeys: List<String>,
) {
    companion object {
        /** 随包的公钥；两组皆空时脚本验签一律不过，不采集、不上报。 */
        val BAKED = DynScriptPinnedKeys(rootKeys = emptyList(), initialSigningKeys = emptyList())
    }
}
