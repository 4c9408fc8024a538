package com.yy.myuko.feature.cast.compat

/**
 * 单条 per-model 兼容规则。`null` 代表"不覆盖"，沿用上一层（base config / 前一条命中的规则）值。
 */
data class CastModelRule(
    /** 规则标识，命中后累积到 `matched`。 */
    val id: String,
    /** 厂商关键词，与 `manufacturer` 做 contains 匹配（一律 lowercase）。 */
    val mfr: String,
    /** 型号前缀，与 `modelName` 做 startsWith 匹配（一律 lowercase，可为空串表示厂商兜底）。 */
    val modelPrefix: String,
    val proxyAlways: Boolean?,
    val proxyExtension: Boolean?,
    val uriRetry: Boolean?,
    val onlineConfirm: Boolean?,
    val hls: Boolean?,
    val metadata: Boolean?,
    val dlnaFlags: Boolean?,
    val directHttps: Boolean?,
) {
    /**
     * 匹配判定：manufacturer contains `mfr`（lowercase）且 modelName startsWith `modelPrefix`
     * （都 lowercase + trim）。`mfr` 为空的规则会匹配任意厂商，因此在 parse 阶段被过滤。
     */
    fun matches(manufacturer: String, modelName: String): Boolean {
        // Rule fields are already stored lowercase by parse, so only the device side is lowercased
        // here.
        val mfrLc = manufacturer.lowercase()
        if (!mfrLc.contains(mfr)) return false

        // An empty modelPrefix matches every model, so the rule acts as a manufacturer-wide
        // fallback.
        val modelLc = modelName.trim().lowercase()
        return modelLc.startsWith(modelPrefix)
    }
}
