/*
 * Read-only repositories for client configuration sections, one per config type through
 * ClientConfigBackedRepository, plus the parsing of the auto-quality and quality-relay sections
 * from a key-value map. The parsers treat a missing map or key as the default.
 * PlayerDefaultQualityRepository stands apart, with a nullable quality and a readiness flag.
 */
package com.yy.myuko.shared.domain.playback

import com.yy.myuko.shared.domain.playback.model.VideoQuality

/** 客户端配置段的只读视图：[current] 取当前值（无配置时为默认），[refresh] 重新拉取配置。 */
interface ClientConfigBackedRepository<T> {
    /**
     * Not suspending, so it gives what is held now, and the default until a refresh has loaded a
     * value.
     */
    fun current(): T

    suspend fun refresh()
}

interface SurfaceFreezeConfigRepository : ClientConfigBackedRepository<SurfaceFreezeConfig>

interface QualitiesPrefetchCoverConfigRepository : ClientConfigBackedRepository<QualitiesPrefetchCoverConfig>

interface ResolveLineRecoveryConfigRepository : ClientConfigBackedRepository<ResolveLineRecoveryConfig>

interface LuaHttpSharedClientConfigRepository : ClientConfigBackedRepository<LuaHttpSharedClientConfig>

interface QualityMenuConfigRepository : ClientConfigBackedRepository<QualityMenuConfig>

/**
 * Adds loadCached to the common current and refresh.
 */
interface PlaybackFallbackSwitchesRepository : ClientConfigBackedRepository<PlaybackFallbackSwitches> {
    /** 只读本地已缓存的配置（不发请求），让冷启动先用上次的值。 */
    fun loadCached()
}

/** 自动选画质配置。 */
data class AutoQualityConfig(
    val enabled: Boolean = false,
    /** 自动选档上限（档位 rank）。 */
    val capRank: Int = 1080,
    val sameEpisodeReexchangeFree: Boolean = false,
) {
    companion object {
        val Default = AutoQualityConfig()

        /**
         * A flag is on only for "1" or "true" after trimming and lowercasing, so "TRUE " is on and
         * "yes" is off; capRank keeps 1080 when missing, non-numeric, zero or negative, e.g. "720"
         * gives 720 and "-5" gives 1080.
         */
        fun fromConfigs(configs: Map<String, String>?): AutoQualityConfig = AutoQualityConfig(
            enabled = configs?.get("player.auto_quality.enabled")?.trim()?.lowercase() in setOf("1", "true"),
            capRank = configs?.get("player.auto_quality.cap_rank")?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: 1080,
            sameEpisodeReexchangeFree =
                configs?.get("player.auto_quality.same_episode_reexchange_free")?.trim()?.lowercase() in setOf("1", "true"),
        )
    }
}

interface AutoQualityConfigRepository : ClientConfigBackedRepository<AutoQualityConfig>

/** 画质接力（切档时新旧源接力）配置。 */
data class QualityRelayConfig(val enabled: Boolean = false) {
    companion object {
        val Default = QualityRelayConfig()

        /**
         * Same flag rule as AutoQualityConfig; a null map or missing key leaves relay off.
         */
        fun fromConfigs(configs: Map<String, String>?): QualityRelayConfig =
            QualityRelayConfig(enabled = configs?.get("player.quality_relay.enabled")?.trim()?.lowercase() in setOf("1", "true"))
    }
}

interface QualityRelayConfigRepository : ClientConfigBackedRepository<QualityRelayConfig>

/** 租户默认画质；[isReady] 为假表示配置尚未交付。 */
interface PlayerDefaultQualityRepository {
    fun current(): VideoQuality?

    fun isReady(): Boolean

    suspend fun refresh()
}
