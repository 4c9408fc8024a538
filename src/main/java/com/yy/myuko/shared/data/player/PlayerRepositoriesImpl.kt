/*
 * Three preference repositories share one PlayerDataStore: quality per video with a global
 * fallback, player code per video, and skip settings per key. Each read takes the current
 * snapshot, and each write goes through update and replaces one map with a modified copy. Every
 * call is wrapped by persisting, so a thrown error comes back as DomainError.Persistence.
 */
package com.yy.myuko.shared.data.player

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.player.local.PlayerDataStore
import com.yy.myuko.shared.data.player.local.StoredSkipConfiguration
import com.yy.myuko.shared.domain.playback.PlayerConfigRepository
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playback.SkipConfigurationRepository
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration

/** 读写失败一律记为持久化错误。 */
private inline fun <T> persisting(block: () -> T): Either<DomainError, T> =
    Either.catch(block).mapLeft { DomainError.Persistence(it) }

/** 无视频 id 时记在全局键下。 */
private fun keyOf(videoId: String?): String = videoId?.takeIf { it.isNotBlank() } ?: GLOBAL_KEY

/**
 * Null and blank ids, such as "" or "  ", resolve to this key, so they read and write the global
 * preference.
 */
private const val GLOBAL_KEY = "_global"

class PlayerConfigRepositoryImpl(
    private val dataStore: PlayerDataStore,
) : PlayerConfigRepository {
    /**
     * Looks up the video's own entry first and falls back to the global one; for a null id both
     * lookups hit the global key. Returns null only when neither entry is set.
     */
    override suspend fun getQuality(videoId: String?): Either<DomainError, String?> =
        persisting { dataStore.read().qualities.let { it[keyOf(videoId)] ?: it[GLOBAL_KEY] } }

    /** 同时记为全局偏好，新视频沿用上次选的画质。 */
    override suspend fun saveQuality(videoId: String?, qualityCode: String): Either<DomainError, Unit> =
        persisting {
            // Both pairs are written in one transform, so the per-video entry and the global entry
            // change together. With a null id the key is the global key, and the second pair
            // overwrites the first with the same value.
            dataStore.update { it.copy(qualities = it.qualities + (keyOf(videoId) to qualityCode) + (GLOBAL_KEY to qualityCode)) }
        }
}

class PlayerSelectionRepositoryImpl(
    private val dataStore: PlayerDataStore,
) : PlayerSelectionRepository {
    /**
     * Unlike quality, this has no global fallback: a video with no saved code returns null.
     */
    override suspend fun getPlayerCode(videoId: String): Either<DomainError, String?> =
        persisting { dataStore.read().playerCodes[videoId] }

    override suspend fun savePlayerCode(videoId: String, playerCode: String): Either<DomainError, Unit> =
        persisting { dataStore.update { it.copy(playerCodes = it.playerCodes + (videoId to playerCode)) } }
}

class SkipConfigurationRepositoryImpl(
    private val dataStore: PlayerDataStore,
) : SkipConfigurationRepository {
    override suspend fun get(key: String): Either<DomainError, SkipConfiguration?> =
        persisting {
            // Converts the stored form to the domain type field by field. A missing key yields
            // null rather than a default configuration.
            dataStore.read().skipConfigurations[key]?.let {
                SkipConfiguration(
                    isEnabled = it.isEnabled,
                    introStartSeconds = it.introStartSeconds,
                    introEndSeconds = it.introEndSeconds,
                    outroStartSecondsBeforeEnd = it.outroStartSecondsBeforeEnd,
                    outroEndSecondsBeforeEnd = it.outroEndSecondsBeforeEnd,
                )
            }
        }

    override suspend fun save(key: String, configuration: SkipConfiguration): Either<DomainError, Unit> =
        persisting {
            val stored = StoredSkipConfiguration(
                isEnabled = configuration.isEnabled,
                introStartSeconds = configuration.introStartSeconds,
                introEndSeconds = configuration.introEndSeconds,
                outroStartSecondsBeforeEnd = configuration.outroStartSecondsBeforeEnd,
                outroEndSecondsBeforeEnd = configuration.outroEndSecondsBeforeEnd,
            )
            dataStore.update { it.copy(skipConfigurations = it.skipConfigurations + (key to stored)) }
        }

    /**
     * Removing a key that is not present leaves the map unchanged and still succeeds.
     */
    override suspend fun clear(key: String): Either<DomainError, Unit> =
        persisting { dataStore.update { it.copy(skipConfigurations = it.skipConfigurations - key) } }
}
