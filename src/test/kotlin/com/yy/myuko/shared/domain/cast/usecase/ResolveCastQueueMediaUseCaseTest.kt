/*
 * Exercises ResolveCastQueueMediaUseCase with lambdas in place of its play-source and
 * continue-watching dependencies. The catalog has two direct-parse players, a and b, both holding
 * episode 3, and the queue starts on a. In the first test a reports PlayerUnavailable, so the
 * resolver moves on to b and builds the cast media from b's source plus the saved position. The
 * second test returns LoginRequired and checks that no other line is tried and that the error maps
 * to CastError.PlaybackUnavailable.
 */
package com.yy.myuko.shared.domain.cast.usecase

import arrow.core.Either
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.cast.CastPlaybackQueue
import com.yy.myuko.shared.domain.cast.error.CastError
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.ParseMode
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.Player
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.usecase.ContinueWatchingPosition
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The cast media resolver: another loaded line is tried only when the line itself is unavailable. */
class ResolveCastQueueMediaUseCaseTest {
    private val hd = VideoQuality("1080")
    private val episode = Episode(episodeNum = 3, episodeName = "第3集", qualities = emptyList())
    /**
     * Both lines list the same episode, so a fallback from a to b can still find episode 3.
     */
    private val catalog = PlayCatalog(
        videoId = "42",
        players = listOf(
            Player(1, "线路A", "a", sortOrder = 0, parseMode = ParseMode.Direct, parseScript = ""),
            Player(2, "线路B", "b", sortOrder = 1, parseMode = ParseMode.Direct, parseScript = ""),
        ),
        playerEpisodes = mapOf("a" to listOf(episode), "b" to listOf(episode)),
    )
    private val queue = CastPlaybackQueue(
        videoId = "42", videoTitle = "小小的我", playCatalog = catalog, playerCode = "a",
        episodeName = "第3集", episodeNum = 3, quality = hd,
    )

    /**
     * Single-quality source; the Remote playable's URL and headers are what the resolved cast
     * media is expected to carry.
     */
    private fun source(url: String) = ResolvedPlaySource(
        qualityOptions = listOf(ResolvedQualityOption(hd, url)),
        selectedQualityIndex = 0,
        currentPlayable = Playable.Remote(url, mapOf("Referer" to "https://example.invalid/")),
    )

    @Test
    fun unavailableLineFallsBackToTheNextLoadedLineAndStartsAtTheSavedPosition() = runBlocking {
        // Records the player codes in the order the resolver asked for them.
        val tried = mutableListOf<String>()
        val useCase = ResolveCastQueueMediaUseCase(
            playSource = { q, _ ->
                tried += q.playerCode
                if (q.playerCode == "a") Either.Left(PlaybackError.Availability.PlayerUnavailable)
                else Either.Right(source("http://cdn.invalid/b.m3u8"))
            },
            continueWatching = { ContinueWatchingPosition(90_000, 1_200_000) },
        )
        // The second argument to resolve is null in both tests.
        val resolved = useCase.resolve(queue, null).getOrNull()!!
        assertEquals(listOf("a", "b"), tried)
        assertEquals("b", resolved.queue.playerCode)
        assertEquals("http://cdn.invalid/b.m3u8", resolved.media.url)
        assertEquals(mapOf("Referer" to "https://example.invalid/"), resolved.media.headers)
        assertEquals(90_000L, resolved.media.startPositionMillis)
        // The title is the video title and the episode name joined by a space.
        assertEquals("小小的我 第3集", resolved.media.title)
    }

    @Test
    fun otherErrorsStopOnTheFirstLine() = runBlocking {
        val tried = mutableListOf<String>()
        val useCase = ResolveCastQueueMediaUseCase(
            playSource = { q, _ ->
                tried += q.playerCode
                Either.Left(PlaybackError.LoginRequired)
            },
            continueWatching = { null },
        )
        // The message wrapped in the cast error is the one the resolver gives for LoginRequired,
        // and only line a was asked.
        assertEquals(Either.Left(CastError.PlaybackUnavailable("登录后即可播放")), useCase.resolve(queue, null))
        assertEquals(listOf("a"), tried)
    }
}
