/*
 * Tests LoadInitialPlayerSourcesUseCase over LoadPlayerSourcesUseCase, with repositories built as
 * proxies that check the method they are called with. The catalog proxy records each requested
 * line code and fails for codes in failingLines; any other code returns a player with episodes
 * 1–3. The history and cache entries are per-test fields that their proxies read at call time. The
 * tests cover starting from history, falling back along detail.players order, every line failing,
 * and an offline start by episode name when a cache exists on another line.
 */
package com.yy.myuko.shared.domain.playback

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.ParseMode
import com.yy.myuko.shared.domain.playback.model.Player
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.usecase.LoadInitialPlayerSourcesUseCase
import com.yy.myuko.shared.domain.playback.usecase.LoadPlayerSourcesUseCase
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.video.model.PlayerEntry
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The first load of a detail page's lines: which line starts, which episode it matches, and the fallback to the next line. */
class LoadInitialPlayerSourcesUseCaseTest {
    /**
     * Line codes in the order the catalog was asked for them.
     */
    private val requested = mutableListOf<String>()
    private val failingLines = mutableSetOf<String>()
    private var history: PlayHistory? = null
    private var caches = emptyList<CachedEpisodeEntry>()

    /** Answers only the members the use cases call; suspend members return before their continuation. */
    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args ?: emptyArray())
        } as T

    private val catalog = fake<PlayCatalogRepository> { name, args ->
        check(name == "getPlayerSources") { "not used: $name" }
        // The second argument is taken as the line code.
        val code = args[1] as String
        requested += code
        if (code in failingLines) {
            PlaybackError.Availability.PlayerUnavailable.left()
        } else {
            // Each working line is named from its code and holds episodes 1, 2 and 3.
            val player = Player(0, "线路$code", code, null, 0, ParseMode.Direct, "")
            (player to (1..3).map { Episode(it, "第${it}集", emptyList()) }).right()
        }
    }
    private val cache = fake<CachedPlayRepository> { name, _ ->
        check(name == "listCachesByVideo") { "not used: $name" }
        caches.right()
    }
    /**
     * Any media library call succeeds with Unit.
     */
    private val media = fake<MediaLibraryRepository> { _, _ -> Unit.right() }
    private val histories = fake<PlayHistoryRepository> { name, _ ->
        check(name == "getHistoryByVideo") { "not used: $name" }
        history.right()
    }
    /**
     * No saved line for any video; saves succeed and are not kept.
     */
    private val selection = object : PlayerSelectionRepository {
        override suspend fun getPlayerCode(videoId: String): Either<DomainError, String?> = null.right()
        override suspend fun savePlayerCode(videoId: String, playerCode: String): Either<DomainError, Unit> = Unit.right()
    }

    /**
     * The same cache proxy serves LoadPlayerSourcesUseCase and the outer use case.
     */
    private val useCase = LoadInitialPlayerSourcesUseCase(
        LoadPlayerSourcesUseCase(catalog, cache, media, DownloadIdentityGuard.None),
        histories,
        selection,
        cache,
    )

    /**
     * Lines a then b: the order the fallback walks. Three episodes match the catalog's 1–3.
     */
    private val detail = VideoDetailWithPlayers(
        id = "42", title = "T", subTitle = "", coverUrl = "", posterUrl = "", description = "",
        tags = emptyList(), score = 0.0, totalEpisodes = 3, isHot = false, isRecommend = false,
        isExclusive = false, players = listOf(PlayerEntry("a", "A"), PlayerEntry("b", "B")),
    )

    @Test
    fun historyLineAndEpisodeStartPlaybackWhenNothingWasAskedFor() = runBlocking {
        history = PlayHistory(
            viewerKey = "v", videoId = "42", videoTitle = "T", playerCode = "b", episodeNum = 2,
            episodeName = "第2集", playPositionMs = 1_000L, durationMs = 60_000L, createdAt = 0L, updatedAt = 0L,
        )
        // With no line, number or name given, the history's line b and episode 2 are used.
        val result = useCase(detail, null, null, null, online = true).getOrNull()!!

        assertEquals("b", result.activePlayerCode)
        assertEquals(2, result.sources.single().matchedEpisode?.episodeNum)
    }

    @Test
    fun aFailingLineFallsBackToTheNextOne() = runBlocking {
        failingLines += "a"
        // Line a fails, so b is tried next, and the requested episode 3 is still matched there.
        val result = useCase(detail, "a", 3, null, online = true).getOrNull()!!

        assertEquals(listOf("a", "b"), requested)
        assertEquals("b", result.activePlayerCode)
        assertEquals(3, result.sources.single().matchedEpisode?.episodeNum)
    }

    @Test
    fun everyLineFailingReportsTheFirstError() = runBlocking {
        // Both lines fail with the same error, so the result is that error.
        failingLines += setOf("a", "b")
        val result = useCase(detail, null, null, null, online = true)

        assertEquals(PlaybackError.Availability.PlayerUnavailable, result.leftOrNull())
    }

    @Test
    fun offlineStartByNameIsNotRedirectedToALineHoldingAnotherEpisode() = runBlocking {
        // The only cache is episode 3, completed, on line b.
        caches = listOf(
            CachedEpisodeEntry(
                1L, 42L, 3, "第3集", "b", "B", VideoQuality("1080p"), CacheStatus.COMPLETED, 1f, 1L, 1L,
                null, null, emptyList(),
            ),
        )
        // Offline, asking for line a and episode name 第2集: b's cache holds episode 3, so there is
        // no redirect and a stays active.
        val result = useCase(detail, "a", null, "第2集", online = false).getOrNull()!!

        assertEquals("a", result.activePlayerCode)
        assertNull(result.cachedPlayerRedirect)
    }
}
