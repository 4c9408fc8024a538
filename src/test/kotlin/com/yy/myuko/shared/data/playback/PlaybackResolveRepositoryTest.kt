/*
 * Tests the playback resolve repository against the backend server, with an invoker that logs each
 * request's prefetch flag and can answer 429; the process-wide prefetch gate is reset by
 * reflection around each test so its static state does not carry over.
 */
package com.yy.myuko.shared.data.playback

import arrow.core.getOrElse
import backend.BackendServer
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.playback.api.PlaybackApi
import com.yy.myuko.shared.data.playback.repository.PlaybackResolveRepositoryImpl
import com.yy.myuko.shared.domain.playback.ResolvePrefetchGate
import com.yy.myuko.shared.domain.playback.ResolvePrefetchMark
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ExchangeResult
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

/** Sets the process-wide prefetch gate back to closed and not stopped, so no test leaves it open for another. */
internal fun resetResolvePrefetchGate() {
    // Both fields are static, so reflection sets them with a null receiver; -1 is what stoppedAtMs
    // holds when prefetch is not stopped.
    ResolvePrefetchGate::class.java.getDeclaredField("serverHonorsPrefetch").apply { isAccessible = true }.setBoolean(null, false)
    ResolvePrefetchGate::class.java.getDeclaredField("stoppedAtMs").apply { isAccessible = true }.setLong(null, -1L)
}

/**
 * The stream repository over the backend stand-in (as a guest): qualities of an episode, then an exchange for its
 * media; a prefetch carries its mark, the server's echo opens guest prefetch, a rate limit stops it.
 */
class PlaybackResolveRepositoryTest {
    private val sentPrefetch = mutableListOf<Boolean>()
    private var rateLimited = false
    private val standIn = StandInClient.overHttp(server)
    private val invoker = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            // Every request must carry a prefetch boolean in its params; a missing one throws here
            // and fails the test.
            sentPrefetch += Json.parseToJsonElement(params ?: "{}").jsonObject["prefetch"]!!.jsonPrimitive.boolean
            // When rateLimited is set the call never reaches the backend and gets a 429 body.
            if (rateLimited) return RdicResponse(429, """{"code":429,"message":"too many requests","msg":"too many requests"}""")
            return standIn.invoke(op, params, adSignature, authorization, idempotent)
        }
    }
    private val repository = PlaybackResolveRepositoryImpl(PlaybackApi(invoker, null))

    /**
     * Runs before and after every test, so each starts and leaves with the gate closed.
     */
    @Before
    @After
    fun closeGate() = resetResolvePrefetchGate()

    @Test
    fun qualitiesThenExchangeGiveTheEpisodesMedia() = runBlocking {
        val list = repository.getQualities("201", "local", 2).getOrElse { error("$it") }
        assertEquals(listOf("480P"), list.qualities.map { it.code })
        // The exchange takes the first quality's code and the token from the quality list.
        val result = repository.exchange("201", "local", 2, list.qualities[0].code, list.exchangeToken).getOrElse { error("$it") }
        assertTrue(result is ExchangeResult.ServerResolved)
        assertTrue((result as ExchangeResult.ServerResolved).playUrl.endsWith("/media/201/2.wav"))
    }

    @Test
    fun aForeignTokenOrAMissingEpisodeFails() = runBlocking {
        val token = repository.getQualities("201", "local", 1).getOrElse { error("$it") }.exchangeToken
        // A token got for episode 1 is refused for episode 2.
        assertTrue(repository.exchange("201", "local", 2, "480P", token).isLeft())
        // Episode 9 does not exist for video 201.
        assertTrue(repository.getQualities("201", "local", 9).isLeft())
    }

    @Test
    fun aMembersOnlyFilmIsRefusedToAGuestForMembership() = runBlocking {
        // Video 102 needs membership, so a guest gets MembershipRequired.
        assertTrue(repository.getQualities("102", "local", 1).leftOrNull() is PlaybackError.MembershipRequired)
    }

    @Test
    fun aPrefetchOpensGuestPrefetchOnTheServersEcho() = runBlocking {
        val list = repository.getQualities("201", "local", 1).getOrElse { error("$it") }
        repository.exchange("201", "local", 1, list.qualities[0].code, list.exchangeToken).getOrElse { error("$it") }
        // A formal play is no prefetch: nothing echoes.
        assertFalse(ResolvePrefetchGate.guestPrefetchOpen)

        // ResolvePrefetchMark in the coroutine context marks the call as a prefetch, which sets
        // the flag in its params.
        withContext(ResolvePrefetchMark()) { repository.getQualities("201", "local", 2) }.getOrElse { error("$it") }
        assertTrue(ResolvePrefetchGate.guestPrefetchOpen)
        // Three requests: the formal quality list and exchange sent false, the marked call true.
        assertEquals(listOf(false, false, true), sentPrefetch)
    }

    @Test
    fun aGuestsRateLimitStopsPrefetch() = runBlocking {
        val list = withContext(ResolvePrefetchMark()) { repository.getQualities("201", "local", 2) }.getOrElse { error("$it") }
        assertTrue(ResolvePrefetchGate.guestPrefetchOpen)

        // From here every request gets 429.
        rateLimited = true
        val result = withContext(ResolvePrefetchMark()) { repository.exchange("201", "local", 2, "480P", list.exchangeToken) }
        assertTrue(result.isLeft())
        // A 429 on a prefetch stops prefetch and closes the guest gate.
        assertTrue(ResolvePrefetchGate.isStopped)
        assertFalse(ResolvePrefetchGate.guestPrefetchOpen)
    }

    companion object {
        /**
         * One server is shared by all tests in the class, started once before them and stopped
         * after.
         */
        private val server = BackendServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
