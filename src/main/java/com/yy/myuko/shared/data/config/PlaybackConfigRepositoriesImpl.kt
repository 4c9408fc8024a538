/*
 * Provides a base for repositories backed by one slice of the client config map, and binds most
 * playback settings to it. Each subclass supplies a default and a parse function. current()
 * reparses the cached map on every call, so any successful fetch through the shared
 * ClientConfigApi shows up on the next current(). PlayerDefaultQualityRepositoryImpl reads one key
 * directly instead, and reports itself ready once any config map is cached.
 */
package com.yy.myuko.shared.data.config

import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.domain.playback.AutoQualityConfig
import com.yy.myuko.shared.domain.playback.AutoQualityConfigRepository
import com.yy.myuko.shared.domain.playback.LuaHttpSharedClientConfig
import com.yy.myuko.shared.domain.playback.LuaHttpSharedClientConfigRepository
import com.yy.myuko.shared.domain.playback.PlaybackFallbackSwitches
import com.yy.myuko.shared.domain.playback.PlaybackFallbackSwitchesRepository
import com.yy.myuko.shared.domain.playback.PlayerDefaultQualityRepository
import com.yy.myuko.shared.domain.playback.QualitiesPrefetchCoverConfig
import com.yy.myuko.shared.domain.playback.QualitiesPrefetchCoverConfigRepository
import com.yy.myuko.shared.domain.playback.QualityMenuConfig
import com.yy.myuko.shared.domain.playback.QualityMenuConfigRepository
import com.yy.myuko.shared.domain.playback.QualityRelayConfig
import com.yy.myuko.shared.domain.playback.QualityRelayConfigRepository
import com.yy.myuko.shared.domain.playback.ResolveLineRecoveryConfig
import com.yy.myuko.shared.domain.playback.ResolveLineRecoveryConfigRepository
import com.yy.myuko.shared.domain.playback.SurfaceFreezeConfig
import com.yy.myuko.shared.domain.playback.SurfaceFreezeConfigRepository
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * 一段客户端配置：[current] 解析已缓存的配置（内存或磁盘，无则 [default]），[refresh] 向服务端拉取。
 */
abstract class ClientConfigSection<T>(
    private val api: ClientConfigApi,
    private val default: T,
    private val parse: (Map<String, String>) -> T,
) {
    /**
     * No network here: resolveCachedOrNull checks memory first, then disk. parse runs on every
     * call and its result is not stored.
     */
    fun current(): T = api.resolveCachedOrNull()?.let(parse) ?: default

    /**
     * The fetched map is discarded; the call matters only because it fills ClientConfigApi's
     * memory and disk caches. Within the ten-minute freshness window it makes no request.
     */
    suspend fun refresh() {
        api.fetchConfig()
    }
}

/**
 * Like the subclasses below, it only plugs a domain type's Default and fromConfigs into
 * ClientConfigSection.
 */
class SurfaceFreezeConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<SurfaceFreezeConfig>(api, SurfaceFreezeConfig.Default, SurfaceFreezeConfig::fromConfigs),
    SurfaceFreezeConfigRepository

class QualitiesPrefetchCoverConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<QualitiesPrefetchCoverConfig>(api, QualitiesPrefetchCoverConfig.Default, QualitiesPrefetchCoverConfig::fromConfigs),
    QualitiesPrefetchCoverConfigRepository

class ResolveLineRecoveryConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<ResolveLineRecoveryConfig>(api, ResolveLineRecoveryConfig.Default, ResolveLineRecoveryConfig::fromConfigs),
    ResolveLineRecoveryConfigRepository

class LuaHttpSharedClientConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<LuaHttpSharedClientConfig>(api, LuaHttpSharedClientConfig.Default, LuaHttpSharedClientConfig::fromConfigs),
    LuaHttpSharedClientConfigRepository

class QualityMenuConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<QualityMenuConfig>(api, QualityMenuConfig.Default, QualityMenuConfig::fromConfigs),
    QualityMenuConfigRepository

class AutoQualityConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<AutoQualityConfig>(api, AutoQualityConfig.Default, AutoQualityConfig::fromConfigs),
    AutoQualityConfigRepository

class QualityRelayConfigRepositoryImpl(api: ClientConfigApi) :
    ClientConfigSection<QualityRelayConfig>(api, QualityRelayConfig.Default, QualityRelayConfig::fromConfigs),
    QualityRelayConfigRepository

/**
 * Keeps its own api reference because the base class field is private and loadCached needs it.
 */
class PlaybackFallbackSwitchesRepositoryImpl(private val api: ClientConfigApi) :
    ClientConfigSection<PlaybackFallbackSwitches>(api, PlaybackFallbackSwitches.Default, PlaybackFallbackSwitches::fromConfigs),
    PlaybackFallbackSwitchesRepository {
    /** 缓存已在 [ClientConfigApi] 里（内存或磁盘），这里只把磁盘读一遍。 */
    override fun loadCached() {
        api.resolveCachedOrNull()
    }
}

/** 租户默认画质：配置键 player.default_quality；配置未拉到过时不算就绪。 */
class PlayerDefaultQualityRepositoryImpl(
    private val api: ClientConfigApi,
) : PlayerDefaultQualityRepository {
    /**
     * Surrounding whitespace is trimmed, and a blank or missing key gives null, meaning no tenant
     * default.
     */
    override fun current(): VideoQuality? =
        api.resolveCachedOrNull()?.get("player.default_quality")?.trim()?.takeIf { it.isNotEmpty() }?.let { VideoQuality(it) }

    /**
     * Ready once any config map is cached in memory or on disk, even if it lacks
     * player.default_quality.
     */
    override fun isReady(): Boolean = api.resolveCachedOrNull() != null

    /**
     * As in ClientConfigSection, the result only fills ClientConfigApi's caches.
     */
    override suspend fun refresh() {
        api.fetchConfig()
    }
}
