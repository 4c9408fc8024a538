package com.yy.myuko.component.hotplug

/** 签名结果及各中间值，便于定位签名差异出在哪一段。 */
internal data class HotplugArc1SignResult(
    val timestamp: String,
    val date: String,
    val signedHeaders: String,
    val canonicalRequest: String,
    val stringToSign: String,
    val signature: String,
    val authorization: String,
)
