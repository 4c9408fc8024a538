/*
 * Builds a colon-joined telemetry scene key from the SKU's benefit key, the skuId, the grant type,
 * the validity type and the result code. For example, a null sku with skuId "a b" starts
 * "-:a_b:-:-:".
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitSku

fun benefitPurchaseTelemetryScene(
    skuId: String,
    sku: BenefitSku?,
    result: BenefitPurchaseTelemetryResult,
): String {
    return listOf(
        sku?.benefitKey,
        skuId,
        sku?.grantType,
        sku?.validityType,
        result.code,
    ).joinToString(":") { value ->
        // 各段去首尾空白，把 ':' 与空白替换为 '_'；null 或空段记为 "-"
        value
            ?.trim()
            ?.replace(Regex("[:\\s]"), "_")
            ?.ifEmpty { "-" }
            ?: "-"
    }
}
