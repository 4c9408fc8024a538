package com.yy.myuko.shared.data.download

import arrow.core.getOrElse
import backend.BackendServer
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.download.api.DownloadApi
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.LegacyIdMapping
import com.yy.myuko.shared.domain.download.usecase.GetCacheListUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodesUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadQuotaUseCase
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Download quota, episodes, resolve and the server-side library through DownloadRepositoryImpl against the backend stand-in. */
class DownloadRepositoryTest {
    private val server = BackendServer()
    private val invoker = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            val (status, body) = server.answer(op, params.orEmpty(), authorization)
            return RdicResponse(status, body)
        }
    }
    private val session = AuthSessionManager(AuthSettings(object : Settings.Factory {
        override fun create(name: String?): Settings = PropertiesSettings(Properties())
    }, null))
    private val repository = DownloadRepositoryImpl(DownloadApi(invoker, session))

    private fun login(account: String): String {
        server.answer("auth.register", """{"account":"$account","password":"secret1"}""", null)
        val login = Json.parseToJsonElement(server.answer("auth.login", """{"account":"$account","password":"secret1"}""", null).second).jsonObject
        val token = login["accessToken"]!!.jsonPrimitive.content
        session.onLoggedIn(login["userId"]!!.jsonPrimitive.content, token, null, null, null)
        return token
    }

    @Test
    fun freeAccountsHaveNoQuotaAndMembersSpendItOncePerEpisode() = runBlocking {
        val token = login("dl-fan")
        val episodes = GetDownloadEpisodesUseCase(repository)(201, "local").getOrElse { error("$it") }
        assertEquals("小城故事", episodes.videoTitle)
        assertEquals(listOf(1, 2, 3), episodes.episodes.map { it.episodeNumber })

        assertTrue(GetDownloadQuotaUseCase(repository)().getOrElse { error("$it") }.isExhausted)
        val refused = repository.resolveDownload(201, "local", 1, VideoQuality("1080")).leftOrNull()
        assertEquals(DownloadError.QuotaExhausted, refused)

        server.answer("card.redeem", """{"cardKey":"VIP-7-BBBB"}""", "Bearer $token")
        val url = repository.resolveDownload(201, "local", 2, VideoQuality("1080")).getOrElse { error("$it") }.downloadUrl
        assertTrue(url.endsWith("/media/201/2.wav"))
        // Resolving the same episode again the same day costs nothing more.
        repository.resolveDownload(201, "local", 2, VideoQuality("1080")).getOrElse { error("$it") }
        val quota = GetDownloadQuotaUseCase(repository)().getOrElse { error("$it") }
        assertEquals(20, quota.dailyLimit)
        assertEquals(19, quota.remaining)

        val show = GetCacheListUseCase(repository)().getOrElse { error("$it") }.downloadedShows.single()
        assertEquals(201L, show.videoId)
        assertEquals(1, show.episodeCount)

        // Old-app ids the server cannot map come back as NotFound, in the order asked.
        val legacy = LegacyIdMappingRepositoryImpl(DownloadApi(invoker, session)).mapBatch(listOf(7, 9)).getOrElse { error("$it") }
        assertEquals(mapOf(7L to LegacyIdMapping.NotFound, 9L to LegacyIdMapping.NotFound), legacy)
    }
}
