package com.yy.myuko.shared.domain.ad

private val adnCodePattern = Regex("\"?code\"?\\s*[:=]\\s*\"?(-?\\d+)")

/**
 * Code a load failure settles on: the SDK's own code, or when it has none, the first code the ADN
 * messages report.
 */
fun adSdkSettleCode(displayCode: String?, adnMessages: String): String? =
    displayCode ?: adnCodePattern.find(adnMessages)?.groupValues?.get(1)
