package com.yy.myuko.shared.data.playback.model

import com.yy.myuko.shared.data.resolve.model.CloudVodRouteApiData
import kotlinx.serialization.Serializable

/** 计费提示。 */
@Serializable
data class ResolveChargeApiData(
    val message: String = "",
)

/** 一档清晰度。 */
@Serializable
data class QualityApiItem(
    val code: String = "",
    val label: String? = null,
    val isVipOnly: Boolean = false,
    val requiredLevelId: String? = null,
)

/** 客户端注入模式下预置的一条 HTTP 应答。 */
@Serializable
data class InjectedHttpApiItem(
    val url: String = "",
    val status: Int = 200,
    val headers: Map<String, String> = emptyMap(),
    val body: String = "",
    val seq: Int = 0,
    val method: String = "GET",
    val bodyDecodedWithoutLoss: Boolean = true,
)

/** resolve.qualities 的应答：一集的清晰度列表与兑换令牌。 */
@Serializable
data class QualitiesApiData(
    val qualities: List<QualityApiItem> = emptyList(),
    val exchangeToken: String = "",
    val expiresAt: Long = 0,
    val isClientParse: Boolean = false,
    val luaScript: String? = null,
    val originalUrl: String? = null,
    val playMode: String? = null,
    val clientScript: String? = null,
    val injectedHttp: List<InjectedHttpApiItem> = emptyList(),
    val injectExpiresIn: Long = 0,
    val fallbackLuaScript: String? = null,
    val injectFormat: String? = null,
    val charge: ResolveChargeApiData? = null,
    /** 服务端对请求里 prefetch 的回显；不认这个参数的服务端不带（null）。 */
    val prefetch: Boolean? = null,
)

/**
 * resolve.exchange 的应答：playUrl（服务端转链）、playlistUrl（播放列表）、clientScript（客户端注入）
 * 或 luaScript（客户端解析）其一。
 */
@Serializable
data class ExchangeApiData(
    val quality: String = "",
    val playUrl: String? = null,
    val playlistUrl: String? = null,
    val isTrial: Boolean = false,
    val expiresIn: Long = 0,
    val cloudVod: CloudVodRouteApiData? = null,
    val p2pKey: String? = null,
    val clientScript: String? = null,
    val luaScript: String? = null,
    val originalUrl: String? = null,
    val injectedHttp: List<InjectedHttpApiItem> = emptyList(),
    val fallbackLuaScript: String? = null,
    val format: String? = null,
    val charge: ResolveChargeApiData? = null,
    /** 服务端对请求里 prefetch 的回显；不认这个参数的服务端不带（null）。 */
    val prefetch: Boolean? = null,
)
