/*
 * Runs FollowUpdateChecker against an in-process BackendServer whose seed has
 * lastEpisodeAfterSeconds rewritten from 90 to 1. The user logs in and favorites target 201 on the
 * server. The checker then reads favorites through FavoriteRepositoryImpl over the same server and
 * keeps its snapshot in the shared settings factory. The first check returns nothing, and a check
 * 1.2 s later reports the favorite with 3 episodes.
 */
package com.yy.myuko.shared.domain.follow

import backend.BackendServer
import com.yy.myuko.shared.data.account.accountOwnerKeyProvider
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.rawCacheOwnerKeyProvider
import com.yy.myuko.shared.data.favorite.FavoriteRepositoryImpl
import com.yy.myuko.shared.data.favorite.api.FavoriteApi
import com.yy.myuko.shared.data.follow.FollowSnapshotSettingsStore
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The follow check against the backend stand-in: a favorite whose last episode airs after the baseline is alerted. */
class FollowUpdateCheckerTest {
    @Test
    fun anEpisodeReleasedAfterTheBaselineIsAlerted() = runBlocking {
        // The replace only matches this exact text, including the single space after the colon. If
        // the seed is formatted differently, nothing changes and the second check fails.
        val seed = BackendServer::class.java.getResource("/backend/seed.json")!!.readText()
            .replace("\"lastEpisodeAfterSeconds\": 90", "\"lastEpisodeAfterSeconds\": 1")
        val server = BackendServer(seed)
        val login = StandInClient.loginInProcess(server, "follow01")
        val token = login["accessToken"]!!.jsonPrimitive.content
        server.answer("favorite.add", """{"targetId":"201"}""", "Bearer $token")
        val factory = StandInClient.newStoreSettings()
        val session = StandInClient.session(factory)
        // The session, the raw response cache and the snapshot store all share `factory`, so the
        // checker's owner key comes from this login.
        session.onLoggedIn(login["userId"]!!.jsonPrimitive.content, token, null, null, null)
        val repository = FavoriteRepositoryImpl(
            FavoriteApi(StandInClient.inProcess(server), session), RawResponseCache(factory, "fav"), rawCacheOwnerKeyProvider(session),
        )
        val checker = FollowUpdateChecker(repository, FollowSnapshotSettingsStore(factory), accountOwnerKeyProvider(session), { true })

        assertTrue(checker.check().isEmpty())
        // Sleeps past the 1-second value before checking again.
        Thread.sleep(1_200)
        assertEquals(listOf(FollowUpdate("201", "小城故事", 3)), checker.check())
    }
}
