/*
 * Loads the episode catalog for one player line of a video and returns it with an optional matched
 * episode. invoke takes the line's name and local-only flag from VideoDetailWithPlayers, and
 * loadRemote forces a remote load inside a FreshPlayerSourcesMark context; both go through load.
 * load reads this line's cached entries, then either builds the catalog from them alone or fetches
 * remotely, writes snapshots and merges cached qualities. Cache-read and snapshot-write failures
 * are only logged, while a fetch error or an empty catalog ends with a PlaybackError.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.getOrElse
import arrow.core.raise.either
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.dropStale
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.media.model.EpisodeSnapshot
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playback.FreshPlayerSourcesMark
import com.yy.myuko.shared.domain.playback.PlayCatalogRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.ParseMode
import com.yy.myuko.shared.domain.playback.model.Player
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.domain.video.model.VideoIdParser
import kotlinx.coroutines.withContext

public class LoadPlayerSourcesUseCase(
    private val repository: PlayCatalogRepository,
    private val cachedPlayRepository: CachedPlayRepository,
    private val mediaLibraryRepository: MediaLibraryRepository,
    private val identityGuard: DownloadIdentityGuard,
) {
    private val logger = thisLogger()

    /**
     * 加载指定线路的目录并与本地缓存合并。
     *
     * - 仅本地线路：直接由本地缓存条目构建目录，不请求远端。
     * - 其它线路：拉取远端目录，写入 video_episode 快照，再与本地缓存合并。
     * - 目录为空时返回 [PlaybackError.Availability.NoAvailableEpisodes]。
     *
     * @param videoId 视频代码
     * @param playerCode 线路代码
     * @param playerName 线路展示名
     */
    private suspend fun load(
        videoId: String,
        playerCode: String,
        playerName: String,
        isLocalOnly: Boolean,
        episodeName: String?,
        episodeNum: Int?,
    ): Either<PlaybackError, LoadPlayerSourcesResult> = either {
        // 本地缓存条目，只保留当前线路的
        val videoIdLong = VideoIdParser.parseOrNull(videoId)
        // A videoId that VideoIdParser cannot turn into a Long skips the cache lookup, so the line
        // has no local entries; the same null later stops writeEpisodeSnapshots.
        val cachedEntries = if (videoIdLong != null) {
            cachedPlayRepository.listCachesByVideo(videoIdLong).getOrElse { e ->
                // 降级语义：不抛、空列表；留 warn 足迹。
                logger.w {
                    "读取播放器本地缓存失败，降级为空列表: videoId=$videoIdLong, playerCode=$playerCode, error=$e"
                }
                emptyList()
            }
        } else {
            emptyList()
        }.filter { it.playerCode == playerCode }

        val player: Player
        val episodes: List<Episode>
        if (isLocalOnly) {
            val localPlayback = buildLocalOnlyCatalog(
                playerCode = playerCode,
                playerName = playerName,
                entries = cachedEntries,
            )
            player = localPlayback.first
            episodes = localPlayback.second
        } else {
            // bind short-circuits the either block with the repository's error, so a failed fetch
            // writes no snapshots and merges nothing.
            val (resultPlayer, remoteEpisodes) = repository.getPlayerSources(videoId, playerCode).bind()
            // 懒加载也写入 video_episode，便于选集页立刻显示
            writeEpisodeSnapshots(videoIdLong, playerCode, remoteEpisodes)
            // 合并本地缓存：按本地缓存补质量档，并补上只在本地缓存而远端已不存在的集
            val dropIdx = identityGuard.dropStale(remoteEpisodes, cachedEntries)
            player = resultPlayer
            episodes = mergeEpisodes(remoteEpisodes, dropIdx)
        }

        // Hit when a local-only line has no cached entries, or when the remote catalog is empty
        // and nothing cached is left to merge.
        if (episodes.isEmpty()) {
            raise(PlaybackError.Availability.NoAvailableEpisodes(player.playerName))
        }

        LoadPlayerSourcesResult(
            player,
            episodes,
            matchEpisode(
                episodes = episodes,
                selectedEpisodeName = episodeName,
                selectedEpisodeNum = episodeNum,
            ),
        )
    }

    /**
     * Example: three entries for episode 4 in three qualities become one Episode 4 named after the
     * first entry, with no play URLs, all three qualities, and a flag true if any entry reports
     * isLocallyPlayable(true).
     */
    private fun buildLocalOnlyCatalog(
        playerCode: String,
        playerName: String,
        entries: List<CachedEpisodeEntry>,
    ): Pair<Player, List<Episode>> {
        // Built here with fixed positional values and ParseMode.Direct; only the name and code
        // come from the caller.
        val player = Player(
            0,
            playerName,
            playerCode,
            null,
            0,
            ParseMode.Direct,
            "",
            false,
            true,
        )
        val episodes = entries
            .groupBy { it.episodeNum }
            .map { (episodeNum, files) ->
                Episode(
                    episodeNum,
                    files.first().episodeName,
                    emptyList(),
                    files.map { it.quality }.toSet(),
                    files.any { it.isLocallyPlayable(true) },
                )
            }
            .sortedBy { it.episodeNum }

        return player to episodes
    }

    // 依次按「名称+集号」、名称、集号匹配；都未命中时取集号最大的一集
    private fun matchEpisode(
        episodes: List<Episode>,
        selectedEpisodeName: String?,
        selectedEpisodeNum: Int?,
    ): Episode? {
        // With no selection the matched episode stays null rather than falling back to the highest
        // number.
        if (selectedEpisodeName == null && selectedEpisodeNum == null) return null

        if (selectedEpisodeName != null && selectedEpisodeNum != null) {
            episodes.firstOrNull {
                it.episodeName == selectedEpisodeName &&
                    it.episodeNum == selectedEpisodeNum
            }?.let { return it }
        }

        if (selectedEpisodeName != null) {
            episodes.firstOrNull {
                it.episodeName == selectedEpisodeName
            }?.let { return it }
        }

        if (selectedEpisodeNum != null) {
            episodes.firstOrNull {
                it.episodeNum == selectedEpisodeNum
            }?.let { return it }
        }

        // Example: episodes 1, 2, 3 with a name matching none and number 5 miss all three checks
        // and pick episode 3; load raises on an empty list first, so this is never empty there.
        return episodes.maxByOrNull { it.episodeNum }
    }

    /**
     * 将远端最新 episodes 与本地缓存 entries 合并。
     *
     * 1) 远端的每一集：以远端 episode 为基底，qualities 替换为缓存中该集的 quality 集合（无缓存则为空）。
     * 2) 本地缓存中存在但远端列表中已不存在的 episodeNum：根据缓存条目合成一个
     *    Episode，playUrls 为空，qualities 来自缓存。
     *
     * 最终按 episodeNum 升序排列返回。
     */
    private fun mergeEpisodes(
        episodes: List<Episode>,
        cachedEntries: List<CachedEpisodeEntry>,
    ): List<Episode> {
        // Example: remote episodes 1 and 2, cached entries for episode 2 in two qualities and
        // episode 3 in one. Episode 1 gets an empty set, episode 2 both qualities, episode 3 is
        // synthesized, giving 1, 2, 3.
        val grouped = cachedEntries.groupBy { it.episodeNum }
        val episodeNums = episodes.map { it.episodeNum }.toSet()

        // 1) 远端 episode + 替换 qualities
        val resolved = episodes.map { episode ->
            val cached = grouped[episode.episodeNum]
            // The remote cachedQualities value is always overwritten, with emptySet when the
            // episode has no cache entries.
            episode.copy(cachedQualities = cached?.map { it.quality }?.toSet() ?: emptySet())
        }

        // 2) 本地独有的 episodeNum：合成 Episode，playUrls 为空，仅保留 qualities
        val onlyLocal = grouped
            .filterKeys { it !in episodeNums }
            .map { (episodeNum, items) ->
                Episode(
                    episodeNum,
                    items.first().episodeName,
                    emptyList(),
                    items.map { it.quality }.toSet(),
                )
            }

        // Sorting after concatenation places local-only episodes by number instead of at the end.
        return (resolved + onlyLocal).sortedBy { it.episodeNum }
    }

    /**
     * 将远端拉取的 episodes 写入 video_episode。写库失败只记录 warn，不影响本次加载结果。
     */
    private suspend fun writeEpisodeSnapshots(
        videoId: Long?,
        playerCode: String,
        episodes: List<Episode>,
    ) {
        // No upsert is made for an unparsable video id or an empty remote list.
        if (videoId == null || episodes.isEmpty()) return
        val snapshots = episodes.map { EpisodeSnapshot(it.episodeNum, it.episodeName) }
        // onLeft only logs, so the caller cannot tell whether the write succeeded.
        mediaLibraryRepository.upsertEpisodes(videoId, playerCode, snapshots, true).onLeft { e ->
            // 降级语义：写库失败不影响本次懒加载结果，仅留 warn 足迹，不抛。
            logger.w { "懒加载写穿 video_episode 失败 vid=$videoId player=$playerCode: $e" }
        }
    }

    public suspend operator fun invoke(
        players: VideoDetailWithPlayers,
        playerCode: String,
        episodeName: String? = null,
        episodeNum: Int? = null,
    ): Either<PlaybackError, LoadPlayerSourcesResult> = with(players) {
        // An unknown playerCode still loads: the code becomes the display name and the line is
        // treated as remote.
        val player = players.players.firstOrNull { it.code == playerCode }
        load(
            videoId = id,
            playerCode = playerCode,
            playerName = player?.name ?: playerCode,
            isLocalOnly = player?.isLocalOnly == true,
            episodeName = episodeName,
            episodeNum = episodeNum,
        )
    }

    /**
     * 在 [FreshPlayerSourcesMark] 上下文中拉取指定线路的远端目录（不按仅本地线路处理，不做选集匹配）。
     *
     * @param videoId 视频代码
     * @param playerCode 线路代码
     * @param playerName 线路展示名
     */
    public suspend fun loadRemote(
        videoId: String,
        playerCode: String,
        playerName: String,
    ): Either<PlaybackError, LoadPlayerSourcesResult> {
        // The mark stays in the coroutine context for the whole load, so code in the call chain
        // that checks for FreshPlayerSourcesMark sees it; with null selection arguments the
        // matched episode is always null.
        return withContext(FreshPlayerSourcesMark()) {
            load(
                videoId = videoId,
                playerCode = playerCode,
                playerName = playerName,
                isLocalOnly = false,
                episodeName = null,
                episodeNum = null,
            )
        }
    }
}
