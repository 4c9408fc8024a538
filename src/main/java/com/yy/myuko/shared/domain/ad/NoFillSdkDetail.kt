package com.yy.myuko.shared.domain.ad

/**
 * 单次 [SdkOutcome] 失败的详情：失败阶段、SDK 原生错误码与从错误信息中抽取的内层码。
 */
data class NoFillSdkDetail(
    // 失败阶段：nofill|load|play|prepared。
    val stage: String,
    // SDK 原生错误码（trim 后最多 32 字符）；缺失或为空时为 null。
    val code: String?,
    // 从错误信息 `error_code:<n>` 中抽取的内层码；未匹配时为 null。
    val innerCode: String?,
) {
    companion object {
        private val INNER_CODE = Regex("error_code:(\\d+)")

        /**
         * 从 [outcome] 抽取详情；prepared 为 true 时阶段覆写为 prepared。
         * 非 NoFill / LoadFailed / PlayFailed 的结果返回 null。
         */
        fun of(
            outcome: SdkOutcome,
            prepared: Boolean = false,
        ): NoFillSdkDetail? {
            // NoFill has no code or message, so both code and innerCode come out null.
            val (stage, code, message) =
                when (outcome) {
                    SdkOutcome.NoFill -> Triple("nofill", null, null)
                    is SdkOutcome.LoadFailed -> Triple("load", outcome.code, outcome.message)
                    is SdkOutcome.PlayFailed -> Triple("play", outcome.code, outcome.message)
                    else -> return null
                }
            // prepared overrides every stage, including nofill.
            val outStage = if (prepared) "prepared" else stage
            // Trims first, then caps: " E1 " gives "E1", blank gives null, and a 40-char code
            // keeps its first 32.
            val normalizedCode = code?.trim()?.takeIf(String::isNotEmpty)?.take(32)
            val innerCode = message?.let { INNER_CODE.find(it)?.groupValues?.get(1) }
            return NoFillSdkDetail(outStage, normalizedCode, innerCode)
        }
    }
}
