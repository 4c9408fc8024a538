/*
 * A public factory function builds a HoneyAdSdk. It trims and validates the appId, builds the
 * default gateway from the context, codec and optional endpoint, and gives the SDK its own
 * coroutine scope. The JvmName lets Java callers reach these top-level functions through the class
 * HoneyAdSdkKt.
 */
@file:JvmName("HoneyAdSdkKt")

package com.yy.myuko.feature.honeyad.sdk.api

import android.content.Context

import com.yy.myuko.feature.honeyad.sdk.transport.DefaultHoneyAdProtocolCodec
import com.yy.myuko.feature.honeyad.sdk.transport.HoneyAdProtocolCodec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 创建 HoneyAd SDK 实例。
 */
fun HoneyAdSdk(
    context: Context,
    appId: String,
    endpoint: String? = null,
    codec: HoneyAdProtocolCodec = DefaultHoneyAdProtocolCodec()
): HoneyAdSdk = createHoneyAdSdk(
    context = context,
    appId = appId,
    codec = codec,
    endpoint = endpoint
)

private fun createHoneyAdSdk(
    context: Context,
    appId: String,
    codec: HoneyAdProtocolCodec,
    endpoint: String?
): HoneyAdSdk {
    val normalizedAppId = appId.requireHoneyAdAppId()
    val gateway = defaultHoneyAdGateway(
        context = context,
        appId = normalizedAppId,
        codec = codec,
        endpoint = endpoint
    )
    // SupervisorJob keeps one failed child coroutine from cancelling its siblings.
    // Dispatchers.Main runs the children on the Android main thread.
    return HoneyAdSdk(
        appId = normalizedAppId,
        gateway = gateway,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    )
}

/**
 * For example, "  abc " becomes "abc". An empty or whitespace-only id throws
 * IllegalArgumentException.
 */
fun String.requireHoneyAdAppId(): String {
    val normalizedAppId = trim()
    require(normalizedAppId.isNotEmpty()) { "HoneyAd SDK appId 不能为空" }
    return normalizedAppId
}
