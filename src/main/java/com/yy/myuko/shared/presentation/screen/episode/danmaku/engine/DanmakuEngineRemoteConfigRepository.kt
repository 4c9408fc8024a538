/*
 * Reads danmaku engine settings from the client config cache: the engine name, the effect-render
 * switch and the ad switches. None of the readers fetch; they read whatever resolveCachedOrNull
 * returns, or an empty map when it returns null. Only refresh asks the server for new values.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.engine

import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.AdDanmakuStyle
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdRemoteConfig

/** 服务端下发的弹幕引擎名（配置键 danmaku.engine）。 */
data class DanmakuEngineRemoteConfig(val name: String)

/** 弹幕引擎相关的客户端配置：引擎名、效果渲染开关、广告弹幕开关。 */
interface DanmakuEngineRemoteConfigRepository {
    /** 已缓存配置里的引擎；未下发时为 null。 */
    fun current(): DanmakuEngineRemoteConfig?

    /** 效果渲染开关（danmaku.effect_render），未下发时开。 */
    fun effectRenderEnabled(): Boolean

    /** 广告弹幕的远端开关；一项都没下发时为 null。 */
    fun adRemote(): DanmakuAdRemoteConfig?

    /** 向服务端拉取配置。 */
    suspend fun refresh()
}

class DanmakuEngineRemoteConfigRepositoryImpl(
    private val api: ClientConfigApi,
) : DanmakuEngineRemoteConfigRepository {
    private fun configs(): Map<String, String> = api.resolveCachedOrNull().orEmpty()

    /**
     * The value is trimmed, so " x " gives "x"; a blank or whitespace-only value gives null.
     */
    override fun current(): DanmakuEngineRemoteConfig? =
        configs()["danmaku.engine"]?.trim()?.takeIf { it.isNotEmpty() }?.let(::DanmakuEngineRemoteConfig)

    override fun effectRenderEnabled(): Boolean =
        configs()["danmaku.effect_render"].toSwitchOrNull() ?: true

    override fun adRemote(): DanmakuAdRemoteConfig? {
        val configs = configs()
        val opened = configs["danmaku.ad.opened"].toSwitchOrNull()
        // Matched against each style's lowercase wire name after trimming, so "Convoy " gives
        // CONVOY; an unknown name gives null.
        val style = configs["danmaku.ad.style"]?.trim()?.lowercase()
            ?.let { wire -> AdDanmakuStyle.entries.firstOrNull { it.wire == wire } }
        val showWhenOff = configs["danmaku.ad.show_when_danmaku_off"].toSwitchOrNull()
        // Null only when all three keys are missing or unrecognised; otherwise the recognised
        // items are set and the rest stay null.
        if (opened == null && style == null && showWhenOff == null) return null
        return DanmakuAdRemoteConfig(opened = opened, style = style, showWhenDanmakuOff = showWhenOff)
    }

    override suspend fun refresh() {
        api.fetchConfig()
    }
}

// "1"/"true" 为开，"0"/"false" 为关，其余视为未下发。
private fun String?.toSwitchOrNull(): Boolean? = when (this?.trim()?.lowercase()) {
    "1", "true" -> true
    "0", "false" -> false
    else -> null
}
