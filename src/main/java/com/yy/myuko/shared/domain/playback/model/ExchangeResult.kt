/*
 * Four possible outcomes of exchanging a link for playback: a server-resolved URL, a
 * server-resolved playlist, client-side script injection with supplied HTTP records, or
 * client-side Lua parsing. Because the class is sealed, a `when` over these cases can be
 * exhaustive.
 */
package com.yy.myuko.shared.domain.playback.model

/** Result of exchanging for a playable link */
sealed class ExchangeResult {
    /**
     * Every variant overrides this, so billing info can be read without matching the case; it may
     * be null, and ClientInject defaults it to null.
     */
    abstract val charge: ResolveChargeInfo?

    // 服务端转链成功（带计费信息）
    data class ServerResolved(
        val playUrl: String,
        val quality: String,
        val expiresIn: Long,
        override val charge: ResolveChargeInfo?,
        val cloudVod: CloudVodRoute?,
        val p2pKey: String?
    ) : ExchangeResult()

    // 客户端注入（含计费信息）
    data class ClientInject(
        val clientScript: String,
        val originalUrl: String,
        val injectedHttp: List<InjectedHttp>,
        val expiresIn: Long,
        val fallbackLuaScript: String,
        val quality: String,
        val format: String? = null,
        override val charge: ResolveChargeInfo? = null,
        val p2pKey: String? = null
    ) : ExchangeResult()

    // 在客户端执行 Lua 脚本解析
    data class ClientParse(
        val luaScript: String,
        val originalUrl: String,
        val quality: String,
        override val charge: ResolveChargeInfo?,
        val p2pKey: String?
    ) : ExchangeResult()

    /**
     * Like ServerResolved, but it yields a playlist URL and an isTrial flag, and has no cloudVod
     * route.
     */
    data class ServerPlaylistResolved(
        val playlistUrl: String,
        val quality: String,
        val expiresIn: Long,
        val isTrial: Boolean,
        override val charge: ResolveChargeInfo?,
        val p2pKey: String?
    ) : ExchangeResult()
}
