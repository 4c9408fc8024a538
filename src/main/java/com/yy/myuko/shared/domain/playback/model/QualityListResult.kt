package com.yy.myuko.shared.domain.playback.model

/**
 * 解析后的画质列表结果，同时携带 exchangeToken。
 */
data class QualityListResult(
    val qualities: List<VideoQuality>,
    val exchangeToken: String,
    val expiresAt: Long,
    val isClientParse: Boolean,
    val luaScript: String?,
    val originalUrl: String?,
    val playMode: String?,
    val clientScript: String?,
    val injectedHttp: List<InjectedHttp>,
    val injectExpiresIn: Long,
    val fallbackLuaScript: String?,
    val injectFormat: String?,
    // 计费提示；null = 无
    val charge: ResolveChargeInfo?,
)
