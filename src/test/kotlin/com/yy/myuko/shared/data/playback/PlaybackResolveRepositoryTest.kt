package com.yy.myuko.shared.data.playback

import arrow.core.getOrElse
import backend.BackendServer
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.component.ktor.addressing.rdic.rdicSemanticPath
import com.yy.myuko.shared.data.playback.api.PlaybackApi
import com.yy.myuko.shared.data.playback.repository.PlaybackResolveRepositoryImpl
import com.yy.myuko.shared.domain.playback.model.ExchangeResult
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The stream repository over the backend stand-in: qualities of an episode, then an exchange for its media. */
class PlaybackResolveRepositoryTest {
    private val invoker = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            val request = HttpRequest.newBuilder(URI(server.baseUrl + rdicSemanticPath(op)))
                .header("X-ZQ-Semantic-Op", op).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(params ?: "{}")).build()
            return http.send(request, HttpResponse.BodyHandlers.ofString()).let { RdicResponse(it.statusCode(), it.body()) }
        }
    }
    private val repository = PlaybackResolveRepositoryImpl(PlaybackApi(invoker, null))

    @Test
    fun qualitiesThenExchangeGiveTheEpisodesMedia() = runBlocking {
        val list = repository.getQualities("201", "local", 2).getOrElse { error("$it") }
        assertEquals(listOf("480P"), list.qualities.map { it.code })
        val result = repository.exchange("201", "local", 2, list.qualities[0].code, list.exchangeToken).getOrElse { error("$it") }
        assertTrue(result is ExchangeResult.ServerResolved)
        assertTrue((result as ExchangeResult.ServerResolved).playUrl.endsWith("/media/201/2.wav"))
    }

    @Test
    fun aForeignTokenOrAMissingEpisodeFails() = runBlocking {
        val token = repository.getQualities("201", "local", 1).getOrElse { error("$it") }.exchangeToken
        assertTrue(repository.exchange("201", "local", 2, "480P", token).isLeft())
        assertTrue(repository.getQualities("201", "local", 9).isLeft())
    }

    companion object {
        private val http: HttpClient = HttpClient.newHttpClient()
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
