/*
 * Checks that a batch download started under a limit of 1 starts its queued second episode as soon
 * as the user's concurrency choice is raised to 3, while the first episode is still running. An
 * in-process BackendServer serves login, card redemption and the concurrency rights.
 * DownloadConcurrencyPreference is built over that server and feeds the coordinator through two
 * inputs: a provider it reads for the current limit, and a flow of changes. The task starter
 * records each start and never finishes a download, so a second start can only come from the
 * raised limit.
 */
package com.yy.myuko.shared.domain.download

import arrow.core.Either
import backend.BackendServer
import com.yy.myuko.shared.data.download.BatchDownloadRepositoryImpl
import com.yy.myuko.shared.data.download.api.DownloadApi
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings
import com.yy.myuko.shared.data.account.accountUserIdProvider
import com.yy.myuko.shared.data.membership.DownloadConcurrencyRightsRepositoryImpl
import com.yy.myuko.shared.data.membership.local.DownloadConcurrencyLocalSettings
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.download.model.BatchDownloadCredential
import com.yy.myuko.shared.domain.download.model.BatchDownloadEpisode
import com.yy.myuko.shared.domain.download.model.BatchDownloadLocalState
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadSession
import com.yy.myuko.shared.domain.download.model.BatchDownloadTask
import com.yy.myuko.shared.domain.download.model.DownloadSubmissionKind
import com.yy.myuko.shared.domain.download.usecase.BatchDownloadCoordinator
import com.yy.myuko.shared.domain.download.usecase.BatchDownloadRemoteUseCase
import com.yy.myuko.shared.domain.download.usecase.DownloadClientParseResolver
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyPreference
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.usecase.PlayUrlResolveUseCase
import com.yy.myuko.testing.StandInClient
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** The batch download's limit against the backend stand-in, joined to the 同时缓存数量 preference as DownloadDomainModule joins it. */
class BatchDownloadLimitTest {
    /**
     * Builds a java.lang.reflect.Proxy for interface T that answers every call with
     * `answer(methodName)` and ignores the arguments. The lambda must return a value that fits
     * each asked method's return type, or throw.
     */
    private inline fun <reified T : Any> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test
    fun aMemberRaisingTheLimitFromOneToThreeDownloadsAQueuedEpisodeAtOnce() = runBlocking {
        val server = BackendServer()
        val invoker = StandInClient.inProcess(server)
        val settings = StandInClient.newStoreSettings()
        val session = StandInClient.session(settings)
        val login = StandInClient.loginInProcess(server, "limit@fan")
        // The same access token signs the session and serves as the bearer for the card redemption
        // below.
        val token = login["accessToken"]!!.jsonPrimitive.content
        session.onLoggedIn(login["userId"]!!.jsonPrimitive.content, token, null, null, null)
        // Redeems a card for this account before the preference is created over the server's
        // rights.
        server.answer("card.redeem", """{"cardKey":"VIP-7-BBBB"}""", "Bearer $token")
        // The preference and the coordinator share this scope. Cancelling it at the end is what
        // stops the awaitOutcome calls that otherwise never return.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Rights are read through the same invoker and session. The local choice is kept in the
        // same settings factory, keyed by accountUserIdProvider.
        val preference = DownloadConcurrencyPreference(DownloadConcurrencyRightsRepositoryImpl(invoker, session),
            DownloadConcurrencyLocalSettings(settings), accountUserIdProvider(session), scope)
        // Parts that start and never end: an episode downloading holds its slot.
        val downloading = CopyOnWriteArrayList<Int>()
        // enqueueWaiting and start both use the episode number as the returned id.
        // awaitCancellation keeps every started episode in its slot until the scope is cancelled.
        val starter = object : BatchDownloadTaskStarter {
            override suspend fun enqueueWaiting(session: BatchDownloadSession, task: BatchDownloadTask) = Either.Right(task.episodeNum.toLong())
            override suspend fun start(session: BatchDownloadSession, task: BatchDownloadTask, credential: BatchDownloadCredential) =
                Either.Right(task.episodeNum.toLong()).also { downloading += task.episodeNum }
            override suspend fun awaitOutcome(videoId: Long, partId: Long): BatchDownloadLocalState = awaitCancellation()
            override suspend fun terminate(partId: Long, reason: String) = Unit
            override suspend fun backfillMissingTotalBytes() = Unit
        }
        // Only the members the coordinator is expected to touch get real answers. The
        // PlaybackResolveRepository proxy throws on any call. networkMonitor returns
        // MutableStateFlow(true) for isOnline and an empty flow for everything else. The limit is
        // read fresh from effectiveLimit on each provider call.
        val coordinator = BatchDownloadCoordinator(
            remote = BatchDownloadRemoteUseCase(BatchDownloadRepositoryImpl(DownloadApi(invoker, session)),
                DownloadClientParseResolver(PlayUrlResolveUseCase(), proxy<PlaybackResolveRepository> { error("not used: $it") })),
            sessionStore = BatchDownloadSessionSettings(StandInClient.newStoreSettings()),
            taskStarter = starter,
            authRepository = proxy<AuthRepository> { if (it == "getLoginState") session.loginState else error("not used: $it") },
            networkMonitor = proxy<DownloadNetworkMonitor> { if (it == "isOnline") MutableStateFlow(true) else emptyFlow<Unit>() },
            retryPolicy = proxy<BatchDownloadRetryPolicy> { Unit },
            scope = scope,
            maxTaskLimitProvider = { preference.effectiveLimit() },
            maxTaskLimitChanges = preference.changes,
        )
        // Polls every 20 ms, for up to 5 s, until `wanted` starts are seen, then always waits 300
        // ms more before taking a snapshot. That extra wait lets an unwanted extra start show up,
        // so listOf(1) also proves episode 2 stayed queued. A timeout yields null, which `let`
        // ignores, so it surfaces as an assertion mismatch.
        suspend fun downloadingAfter(wanted: Int) = withTimeoutOrNull(5_000) {
            while (downloading.size < wanted) delay(20)
        }.let { delay(300); downloading.toList() }

        // The limit is set to 1 and synced before the batch starts, so the coordinator's first
        // read already sees it.
        preference.selectLocally(1)
        preference.syncSelection()
        // A request for video 201 with episodes 1 and 2. Under limit 1, only episode 1 may start.
        coordinator.start(BatchDownloadRequest(201, "local", "本地", VideoQuality("1080"),
            listOf(1, 2).map { BatchDownloadEpisode(it, "第${it}集") }, DownloadSubmissionKind.BATCH))
        assertEquals(listOf(1), downloadingAfter(1))
        // Raised to 3 with 第2集 排队中: it starts without waiting for 第1集.
        preference.selectLocally(3)
        preference.syncSelection()
        // Episode 1 is still suspended in awaitOutcome here, so episode 2 started only because the
        // limit changed.
        assertEquals(listOf(1, 2), downloadingAfter(2))
        scope.cancel()
    }
}
