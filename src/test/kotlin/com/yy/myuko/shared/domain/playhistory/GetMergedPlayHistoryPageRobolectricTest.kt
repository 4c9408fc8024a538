/*
 * Runs the merged history page use case under Robolectric, wired from real per-query use cases
 * over one FakeRepository and a login flow the tests can change. The setup gives the active
 * network the internet capability before any use case is built. A first page should merge local
 * records into the cloud page, hide tombstoned videos and follow the records' timestamps. When
 * logged out, or when the cloud call fails, the page falls back to local mode; a later page passes
 * the earlier snapshot instead.
 */
package com.yy.myuko.shared.domain.playhistory

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.core.system.network.NetworkReachability
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.domain.playhistory.model.PendingCloudSyncResult
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.PlayHistoryResult
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import com.yy.myuko.shared.domain.playhistory.usecase.FetchCloudHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetCurrentUserDeleteTombstoneVideoIdsUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetLocalVideoHistoriesUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetMergedPlayHistoryPageUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetRecentVideoHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.ObserveCurrentUserDeleteTombstoneVideoIdsUseCase
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The history page's merge of local records with cloud pages, and its fallbacks. */
@RunWith(RobolectricTestRunner::class)
class GetMergedPlayHistoryPageRobolectricTest {
    /**
     * Shared by every use case a test builds; setting value to LoggedOut turns later calls into
     * guest requests.
     */
    private val login = MutableStateFlow<LoginState>(LoginState.LoggedIn("u1"))
    /**
     * One fake backs all the per-query use cases; each test fills its local list, cloud answer and
     * tombstones before invoking.
     */
    private val repo = FakeRepository()

    @Before
    fun online() {
        // The shadow connectivity manager reports the INTERNET capability for its active network,
        // so the reachability object built from the same application sees an internet-capable
        // connection.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun useCase(): GetMergedPlayHistoryPageUseCase {
        // Returns the shared login flow for getLoginState and null for any other member.
        val auth = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthRepository::class.java)) { _, m, _ ->
            if (m.name == "getLoginState") login else null
        } as AuthRepository
        // A fresh use case per call, but each one reads the same repo and login flow, so changes
        // made between calls take effect.
        return GetMergedPlayHistoryPageUseCase(
            getLocalVideoHistoriesUseCase = GetLocalVideoHistoriesUseCase(repo),
            getRecentVideoHistoryUseCase = GetRecentVideoHistoryUseCase(repo),
            fetchCloudHistoryUseCase = FetchCloudHistoryUseCase(repo),
            getCurrentUserDeleteTombstoneVideoIdsUseCase = GetCurrentUserDeleteTombstoneVideoIdsUseCase(repo),
            observeCurrentUserDeleteTombstoneVideoIdsUseCase = ObserveCurrentUserDeleteTombstoneVideoIdsUseCase(repo, auth),
            authRepository = auth,
            networkReachability = NetworkReachability(RuntimeEnvironment.getApplication()),
        )
    }

    @Test
    fun newerLocalRecordJoinsTheCloudPageAndTombstonesAreHidden() = runBlocking {
        repo.local = listOf(history("9", at = 500))
        repo.cloud = listOf(history("1", at = 400), history("2", at = 300), history("3", at = 200)).right()
        repo.tombstones = setOf("2")
        // Local video 9 (at 500) is newer than every cloud record, and cloud video 2 is
        // tombstoned; page 1, size 20, no snapshot.
        val page = useCase()(1, 20, null).getOrNull()!!
        assertFalse(page.isLocalMode)
        // 9 leads at 500, then 1 at 400 and 3 at 200, with 2 hidden.
        assertEquals(listOf("9", "1", "3"), page.histories.map { it.videoId })
    }

    @Test
    fun loggedOutOrCloudFailureGivesLocalMode() = runBlocking {
        repo.local = listOf(history("9", at = 500))
        repo.cloud = PlayHistoryError.LoadFailed("boom").left()
        val failed = useCase()(1, 20, null).getOrNull()!!
        assertTrue(failed.isLocalMode)
        // The cloud error travels on the page while local records fill it.
        assertEquals(PlayHistoryError.LoadFailed("boom"), failed.cloudFallbackError)
        assertEquals(listOf("9"), failed.histories.map { it.videoId })
        // A later page has no local fallback: its failure is returned as is.
        assertTrue(useCase()(2, 20, failed.snapshot).isLeft())

        login.value = LoginState.LoggedOut
        val guest = useCase()(1, 20, null).getOrNull()!!
        // A guest page is local by design, so no fallback error is attached.
        assertTrue(guest.isLocalMode && guest.cloudFallbackError == null)
    }

    /**
     * Records carry viewer key user:u1, matching logged-in user u1; createdAt and updatedAt both
     * take at, the timestamp the expected merge order follows.
     */
    private fun history(id: String, at: Long) = PlayHistory(
        viewerKey = "user:u1", videoId = id, videoTitle = "v$id", playerCode = "p", episodeNum = 1, episodeName = "1",
        playPositionMs = 10, durationMs = 100, createdAt = at, updatedAt = at,
    )

    /**
     * Implements the whole repository interface; only the history reads, the cloud page and the
     * tombstones vary, and the write members return success without storing anything.
     */
    private class FakeRepository : PlayHistoryRepository {
        var local: List<PlayHistory> = emptyList()
        var cloud: Either<PlayHistoryError, List<PlayHistory>> = emptyList<PlayHistory>().right()
        var tombstones: Set<String> = emptySet()

        // Returns the first local record with that video id, or null as a Right when none matches.
        override suspend fun getHistoryByVideo(videoId: String?) = local.firstOrNull { it.videoId == videoId }.right()
        override fun peekCachedCloudHistory(videoId: String?): PlayHistory? = null
        override suspend fun getLocalVideoHistories() = local.right()
        override fun getRecentVideoHistory(): Flow<List<PlayHistory>> = flowOf(local)
        override suspend fun getContinueWatchingItem(): Either<PlayHistoryError, ContinueWatchingItem?> = null.right()
        override suspend fun fetchCloudHistory(pageIndex: Int, pageSize: Int) =
            cloud.map { PlayHistoryResult(true, "", it, it.size, 1) }
        override suspend fun getDeleteTombstoneVideoIds() = tombstones.right()
        // Tombstones are served both as a one-off read and as a single-emission flow of the same
        // set.
        override fun observeDeleteTombstoneVideoIds(): Flow<Set<String>> = flowOf(tombstones)
        override suspend fun savePlayHistory(input: SavePlayHistoryInput) = Unit.right()
        override suspend fun deleteHistories(videoIds: Set<String>) = Unit.right()
        override suspend fun clearAllHistory() = Unit.right()
        override suspend fun retryPendingCloudSync() = PendingCloudSyncResult()
        override suspend fun cleanOldHistory() = Unit
        override suspend fun migrateLegacyHistory() = 0.right()
    }
}
