/*
 * Drives DownloadRepositoryImpl, BatchDownloadRepositoryImpl and LegacyIdMappingRepositoryImpl
 * through their use cases and DownloadApi against a BackendServer object, with a fresh server and
 * session for each test instance. Login goes straight to the server and copies the returned user
 * id and access token into the session. Redeeming a member card with that token, as this user, is
 * what opens the download quota. The quota is read back after each spending step to show which
 * calls cost quota. The batch test also round-trips a saved BatchDownloadSession through
 * BatchDownloadSessionSettings.
 */
package com.yy.myuko.shared.data.download

import arrow.core.getOrElse
import backend.BackendServer
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.download.api.DownloadApi
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings
import com.yy.myuko.shared.domain.download.model.BatchDownloadEpisode
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadSession
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartResult
import com.yy.myuko.shared.domain.download.model.BatchDownloadTask
import com.yy.myuko.shared.domain.download.model.BatchEpisodeReason
import com.yy.myuko.shared.domain.download.model.DownloadSubmissionKind
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.LegacyIdMapping
import com.yy.myuko.shared.domain.download.usecase.GetCacheListUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodesUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadQuotaUseCase
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.testing.StandInClient
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Download quota, episodes, resolve and the server-side library through DownloadRepositoryImpl against the backend stand-in. */
class DownloadRepositoryTest {
    private val server = BackendServer()
    private val invoker = StandInClient.inProcess(server)
    private val session = StandInClient.session(StandInClient.newStoreSettings())
    private val repository = DownloadRepositoryImpl(DownloadApi(invoker, session))

    /**
     * Returns the access token so the test can call the server directly as this user.
     */
    private fun login(account: String): String {
        val login = StandInClient.loginInProcess(server, account)
        val token = login["accessToken"]!!.jsonPrimitive.content
        // Only the user id and access token are set; the other three session values are null.
        session.onLoggedIn(login["userId"]!!.jsonPrimitive.content, token, null, null, null)
        return token
    }

    @Test
    fun freeAccountsHaveNoQuotaAndMembersSpendItOncePerEpisode() = runBlocking {
        val token = login("dl-fan")
        // Video 201 from source "local".
        val episodes = GetDownloadEpisodesUseCase(repository)(201, "local").getOrElse { error("$it") }
        assertEquals("小城故事", episodes.videoTitle)
        assertEquals(listOf(1, 2, 3), episodes.episodes.map { it.episodeNumber })

        // Before any card the account holds no quota, so resolving episode 1 is refused with
        // QuotaExhausted.
        assertTrue(GetDownloadQuotaUseCase(repository)().getOrElse { error("$it") }.isExhausted)
        val refused = repository.resolveDownload(201, "local", 1, VideoQuality("1080")).leftOrNull()
        assertEquals(DownloadError.QuotaExhausted, refused)

        // Redeems a member card on the server as this user, outside the repository.
        server.answer("card.redeem", """{"cardKey":"VIP-7-BBBB"}""", "Bearer $token")
        val url = repository.resolveDownload(201, "local", 2, VideoQuality("1080")).getOrElse { error("$it") }.downloadUrl
        // Episode 2 resolves, and its URL ends with the media path for video 201, episode 2.
        assertTrue(url.endsWith("/media/201/2.m3u8"))
        // Resolving the same episode again the same day costs nothing more.
        repository.resolveDownload(201, "local", 2, VideoQuality("1080")).getOrElse { error("$it") }
        val quota = GetDownloadQuotaUseCase(repository)().getOrElse { error("$it") }
        assertEquals(20, quota.dailyLimit)
        // The daily limit is 20 and episode 2 was resolved twice, yet 19 remain, so the repeat
        // cost nothing.
        assertEquals(19, quota.remaining)

        // Only episode 2 was resolved successfully, so the list holds one show with one episode.
        val show = GetCacheListUseCase(repository)().getOrElse { error("$it") }.downloadedShows.single()
        assertEquals(201L, show.videoId)
        assertEquals(1, show.episodeCount)

        // Old-app ids the server cannot map come back as NotFound, in the order asked.
        val legacy = LegacyIdMappingRepositoryImpl(DownloadApi(invoker, session)).mapBatch(listOf(7, 9)).getOrElse { error("$it") }
        // The result map is keyed by the asked ids 7 and 9, both NotFound.
        assertEquals(mapOf(7L to LegacyIdMapping.NotFound, 9L to LegacyIdMapping.NotFound), legacy)
    }

    @Test
    fun batchOrderMarksEachEpisodeAndSpendsQuotaAtTheMembersConcurrencyWhileSessionsSurviveARestart() = runBlocking {
        val token = login("dl-batch")
        server.answer("card.redeem", """{"cardKey":"VIP-7-BBBB"}""", "Bearer $token")
        // Resolving episode 1 before the batch spends one unit of quota and makes the order report
        // that episode as cached.
        repository.resolveDownload(201, "local", 1, VideoQuality("1080")).getOrElse { error("$it") }
        val batch = BatchDownloadRepositoryImpl(DownloadApi(invoker, session))
        val request = BatchDownloadRequest(201, "local", "本地", VideoQuality("1080"),
            listOf(1, 2, 9).map { BatchDownloadEpisode(it, "第${it}集") }, DownloadSubmissionKind.BATCH)
        val order = batch.createBatchOrder(request).getOrElse { error("$it") }
        assertEquals(listOf(BatchEpisodeReason.CACHED, BatchEpisodeReason.ELIGIBLE, BatchEpisodeReason.NO_SOURCE), order.episodes.map { it.reason })
        // The order spends the quota on its eligible episode and answers what remains; its limit is the member's cap (3), not the chosen 1.
        assertEquals(18, order.quotaRemain.total)
        assertEquals(18, GetDownloadQuotaUseCase(repository)().getOrElse { error("$it") }.remaining)
        assertEquals(3, order.concurrencyLimit)
        // Claims the download credential for episode 2 within the order just created.
        val credential = batch.claimCredential(order.batchId, 2).getOrElse { error("$it") }
        assertTrue(credential.downloadUrl.endsWith("/media/201/2.m3u8"))
        // Claiming the credential costs nothing more; the quota stays at 18.
        assertEquals(18, GetDownloadQuotaUseCase(repository)().getOrElse { error("$it") }.remaining)

        // A saved session, with its pending request and result, reads back the same from a new store.
        val props = PropertiesSettings(Properties())
        // Every store name maps to the same properties object, so a second
        // BatchDownloadSessionSettings reads what the first wrote.
        val factory = object : Settings.Factory { override fun create(name: String?): Settings = props }
        // The session carries a claimed task, the original request and a start result, so the
        // round trip covers nested values as well as flat fields.
        val saved = BatchDownloadSession("s1", "logged-in:1", "r1", 201, "local", "本地", "1080", batchId = order.batchId,
            tasks = listOf(BatchDownloadTask(2, "第2集", "1080", partId = 5, credentialClaimed = true)),
            pendingSubmissionRequest = request,
            pendingStartResult = BatchDownloadStartResult(order.batchId, listOf(2), mapOf(1 to BatchEpisodeReason.CACHED), 18, false))
        BatchDownloadSessionSettings(factory).save(saved)
        // sessions() returns exactly the one saved session, equal field for field.
        assertEquals(listOf(saved), BatchDownloadSessionSettings(factory).sessions())
    }
}
