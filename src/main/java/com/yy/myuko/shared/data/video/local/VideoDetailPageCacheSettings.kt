/*
 * Caches video detail pages and their per-player episode lists in a named Settings store, keyed to
 * one owner at a time. The first write under a new owner key clears everything before recording
 * that owner, while reads under a different owner just return null. Each value is stored as JSON
 * beside a savedAt timestamp and comes back as a VideoDetailPageCacheEntry. A most-recent-first
 * video index (up to 10) and a per-video player list (up to 2) drive eviction, and every removal
 * goes through these lists.
 */
package com.yy.myuko.shared.data.video.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.resolve.model.EpisodeApiItem
import com.yy.myuko.shared.data.video.model.VideoInfoApiItem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

@Suppress("TooManyFunctions")
internal class VideoDetailPageCacheSettings(
    factory: Settings.Factory
) {
    private val settings: Settings = factory.create(NAME)

    private fun claim(ownerKey: String) {
        // A store with no owner yet also takes this branch, so the first write always starts from
        // a cleared store.
        if (settings.getStringOrNull(OWNER) != ownerKey) {
            clear()
            settings.putString(OWNER, ownerKey)
        }
    }

    fun clear() {
        // Per-video keys can only be found through the VIDEOS index, so each video's entries must
        // be removed before the index itself is dropped.
        readList(VIDEOS).forEach(::removeVideo)
        settings.remove(VIDEOS)
        settings.remove(OWNER)
        settings.remove(ALL_STRONG_INVALID_AT)
    }

    fun markAllStrongInvalid(savedAtMs: Long) {
        settings.putLong(ALL_STRONG_INVALID_AT, savedAtMs)
    }

    fun readDetail(ownerKey: String, videoId: String): VideoDetailPageCacheEntry<VideoInfoApiItem>? {
        // Reads never claim or clear: a mismatched owner only hides the data until a write under
        // the new owner wipes it.
        if (settings.getStringOrNull(OWNER) != ownerKey) return null
        return get(detailKey(videoId), detailTimeKey(videoId), VideoInfoApiItem.serializer())
    }

    fun writeDetail(ownerKey: String, videoId: String, value: VideoInfoApiItem, savedAtMs: Long) {
        claim(ownerKey)
        touchVideo(videoId)
        put(detailKey(videoId), detailTimeKey(videoId), VideoInfoApiItem.serializer(), value, savedAtMs)
    }

    fun readEpisodes(
        ownerKey: String,
        videoId: String,
        playerCode: String
    ): VideoDetailPageCacheEntry<List<EpisodeApiItem>>? {
        if (settings.getStringOrNull(OWNER) != ownerKey) return null
        return get(episodesKey(videoId, playerCode), episodesTimeKey(videoId, playerCode), EPISODES_SERIALIZER)
    }

    fun readLatestEpisodes(
        ownerKey: String,
        videoId: String
    ): Pair<String, VideoDetailPageCacheEntry<List<EpisodeApiItem>>>? {
        if (settings.getStringOrNull(OWNER) != ownerKey) return null
        // The first listed player is the most recently written one. For example, with players [A,
        // B] this returns A's entry, or null if A's entry is missing or fails to decode; it does
        // not fall back to B.
        val playerCode = readList(playersKey(videoId)).firstOrNull() ?: return null
        return get(episodesKey(videoId, playerCode), episodesTimeKey(videoId, playerCode), EPISODES_SERIALIZER)
            ?.let { playerCode to it }
    }

    fun writeEpisodes(
        ownerKey: String,
        videoId: String,
        playerCode: String,
        value: List<EpisodeApiItem>,
        savedAtMs: Long
    ) {
        claim(ownerKey)
        touchVideo(videoId)
        // Most recently written player first; entries past the limit are evicted.
        val next = listOf(playerCode) + readList(playersKey(videoId)).filterNot { it == playerCode }
        // For example, with players [A, B], writing C gives [C, A, B], so B's episodes are removed
        // and [C, A] is stored. Rewriting A gives [A, B] and evicts nothing.
        next.drop(MAX_EPISODE_PLAYERS_PER_VIDEO).forEach {
            removeEpisodes(videoId, it)
        }
        writeList(playersKey(videoId), next.take(MAX_EPISODE_PLAYERS_PER_VIDEO))
        // The player stays listed even when put drops an oversized value, so later reads for it
        // return null.
        put(episodesKey(videoId, playerCode), episodesTimeKey(videoId, playerCode), EPISODES_SERIALIZER, value, savedAtMs)
    }

    fun strongInvalidAtMs(videoId: String): Long =
        maxOf(settings.getLong(ALL_STRONG_INVALID_AT, 0L), settings.getLong(strongInvalidKey(videoId), 0L))

    private fun touchVideo(videoId: String) {
        // Most recently touched video first; videos past the limit are evicted.
        val next = listOf(videoId) + readList(VIDEOS).filterNot { it == videoId }
        // With 10 videos already indexed, touching a new one pushes the oldest to position 11, and
        // all of its keys are removed.
        next.drop(MAX_VIDEOS).forEach(::removeVideo)
        writeList(VIDEOS, next.take(MAX_VIDEOS))
    }

    private fun removeVideo(videoId: String) {
        settings.remove(detailKey(videoId))
        settings.remove(detailTimeKey(videoId))
        readList(playersKey(videoId)).forEach { removeEpisodes(videoId, it) }
        settings.remove(playersKey(videoId))
        settings.remove(strongInvalidKey(videoId))
    }

    private fun removeEpisodes(videoId: String, playerCode: String) {
        settings.remove(episodesKey(videoId, playerCode))
        settings.remove(episodesTimeKey(videoId, playerCode))
    }

    private fun <T : Any> get(key: String, timeKey: String, serializer: KSerializer<T>): VideoDetailPageCacheEntry<T>? {
        // Data without its timestamp, or a timestamp without its data, counts as a miss.
        val encoded = settings.getStringOrNull(key) ?: return null
        val savedAtMs = settings.getLongOrNull(timeKey) ?: return null
        // A value that cannot be decoded is reported as a miss but is left in storage until it is
        // overwritten or evicted.
        val value = runCatching { json.decodeFromString(serializer, encoded) }.getOrNull() ?: return null
        return VideoDetailPageCacheEntry(value, savedAtMs)
    }

    private fun <T : Any> put(
        key: String,
        timeKey: String,
        serializer: KSerializer<T>,
        value: T,
        savedAtMs: Long
    ) {
        val encoded = json.encodeToString(serializer, value)
        // Values longer than 65,536 characters are not stored. Any previous value under the same
        // keys is removed so it cannot be served with an older timestamp.
        if (encoded.length > MAX_ENTRY_CHARS) {
            settings.remove(key)
            settings.remove(timeKey)
            return
        }
        settings.putString(key, encoded)
        settings.putLong(timeKey, savedAtMs)
    }

    /**
     * A missing or malformed list reads as empty, so eviction and clearing skip whatever it used
     * to reference.
     */
    private fun readList(key: String): List<String> =
        settings.getStringOrNull(key)
            ?.let { runCatching { json.decodeFromString(STRING_LIST_SERIALIZER, it) }.getOrNull() }
            ?: emptyList()

    private fun writeList(key: String, value: List<String>) {
        settings.putString(key, json.encodeToString(STRING_LIST_SERIALIZER, value))
    }

    /**
     * All keys carry the v1 prefix and embed the video id and player code directly.
     */
    private fun detailKey(videoId: String): String = "v1:detail:$videoId:data"
    private fun detailTimeKey(videoId: String): String = "v1:detail:$videoId:savedAt"
    private fun episodesKey(videoId: String, playerCode: String): String = "v1:episodes:$videoId:$playerCode:data"
    private fun episodesTimeKey(videoId: String, playerCode: String): String = "v1:episodes:$videoId:$playerCode:savedAt"
    private fun playersKey(videoId: String): String = "v1:players:$videoId"
    private fun strongInvalidKey(videoId: String): String = "v1:strongInvalidAt:$videoId"

    companion object {
        private const val NAME = "videoDetailPageCache"
        private const val OWNER = "v1:owner"
        private const val VIDEOS = "v1:videos"
        private const val ALL_STRONG_INVALID_AT = "v1:strongInvalidAt"
        private const val MAX_VIDEOS = 10
        private const val MAX_EPISODE_PLAYERS_PER_VIDEO = 2
        private const val MAX_ENTRY_CHARS = 64 * 1024
        private val EPISODES_SERIALIZER: KSerializer<List<EpisodeApiItem>> = ListSerializer(EpisodeApiItem.serializer())
        private val STRING_LIST_SERIALIZER: KSerializer<List<String>> = ListSerializer(String.serializer())

        private val json = Json {
            // Unknown JSON fields are ignored, so stored entries still decode if they contain
            // fields the models do not declare.
            ignoreUnknownKeys = true
        }
    }
}
