/*
 * Checks that the play catalog repository builds the player and its episode list from the
 * resolve.episodes op, and turns missing or unauthorized responses into playback errors.
 */
package com.yy.myuko.shared.data.player

import arrow.core.Either
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.shared.data.resolve.api.ResolveApi
import com.yy.myuko.shared.data.search.FakeInvoker
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayCatalogRepositoryImplTest {
    @Test
    fun playerSourcesComeFromTheResolveEpisodesOp() = runBlocking {
        // The fake invoker answers each op from this map; the second episode has a blank title and
        // no player code.
        val invoker = FakeInvoker(
            mapOf(
                "resolve.episodes" to RdicResponse(
                    200,
                    """{"videoId":"7","episodes":[{"episodeNum":1,"title":"第1集","playerCode":"local"},{"episodeNum":2,"title":""}]}""",
                ),
            ),
        )
        val (player, episodes) = (PlayCatalogRepositoryImpl(ResolveApi(invoker)).getPlayerSources("7", "local") as Either.Right).value
        assertEquals("local", player.playerCode)
        // A blank title falls back to the episode number.
        assertEquals(listOf("第1集", "第2集"), episodes.map { it.episodeName })
        // The one call made sends the requested player code in its params.
        assertTrue(invoker.calls.single().second!!.contains("\"playerCode\":\"local\""))
    }

    @Test
    fun failuresBecomePlaybackErrors() = runBlocking {
        // An empty map gives no answer for any op, which maps to the generic error.
        val repo = PlayCatalogRepositoryImpl(ResolveApi(FakeInvoker(emptyMap())))
        val error = (repo.getPlayerSources("7", "local") as Either.Left).value
        assertTrue(error is PlaybackError.Generic)
        val unauthorized = PlayCatalogRepositoryImpl(
            ResolveApi(FakeInvoker(mapOf("resolve.episodes" to RdicResponse(401, """{"code":401,"message":"login"}""")))),
        )
        // A 401 maps to LoginRequired.
        assertEquals(PlaybackError.LoginRequired, (unauthorized.getPlayerSources("7", "local") as Either.Left).value)
    }
}
