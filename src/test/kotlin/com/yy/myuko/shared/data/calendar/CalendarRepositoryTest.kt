/*
 * Runs the calendar stack end to end: CalendarVideosUseCase over CalendarRepositoryImpl, which
 * calls CalendarApi over HTTP to a BackendServer shared by the class and stores answers in
 * CalendarCacheSettings. The companion starts the server once before any test and stops it after
 * all of them. The test first fetches a day online. It then flips the shared online flag so every
 * later call fails in transport, leaving the cache as the only possible source of an answer.
 */
package com.yy.myuko.shared.data.calendar

import backend.BackendServer
import com.yy.myuko.component.ktor.addressing.rdic.RdicTransportException
import com.yy.myuko.shared.data.calendar.api.CalendarApi
import com.yy.myuko.shared.data.calendar.local.CalendarCacheSettings
import com.yy.myuko.shared.data.calendar.repository.CalendarRepositoryImpl
import com.yy.myuko.shared.domain.calendar.error.CalendarVideosError
import com.yy.myuko.shared.domain.calendar.usecase.CalendarVideosUseCase
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The update calendar: use case, repository, cache and API against the backend stand-in. */
class CalendarRepositoryTest {
    private var online = true
    /**
     * Whenever online is false, the request hook throws a transport error marked as not written,
     * so every call fails before reaching the server.
     */
    private val invoker = StandInClient.overHttp(server) { _, _ -> if (!online) throw RdicTransportException("offline", written = false) }
    /**
     * The cache gets a fixed today, so its behaviour does not depend on the clock of the machine
     * running the test.
     */
    private val cache = CalendarCacheSettings(StandInClient.sharedStoreSettings(), today = { LocalDate(2026, 1, 1) })

    /**
     * Builds a new stack on each call over the same invoker and cache; only the owner lambda
     * differs between calls.
     */
    private fun useCase(owner: String?) = CalendarVideosUseCase(CalendarRepositoryImpl(CalendarApi(invoker), cache) { owner })

    @Test
    fun dayListsItsUpdatesWithChannelsAndOfflineReadsTheOwnersCache() = runBlocking {
        // On the second day of the year only the films with a second episode update.
        val day = useCase("guest")("2026-01-02").getOrNull()!!
        val videos = day.videos.flatMap { it.videos }
        assertEquals(listOf("小城故事", "海边的夏天", "星之旅人"), videos.map { it.name })
        // Channel 2 carries two of the three updated films and channel 3 carries one.
        assertEquals(listOf("2" to 2, "3" to 1), day.channels!!.map { it.channelId to it.count })
        online = false
        // With transport failing, getting the same videos back shows that the guest's cached day
        // answered the call.
        assertEquals(videos, useCase("guest")("2026-01-02").getOrNull()!!.videos.flatMap { it.videos })
        // Another owner, or no owner at all, has nothing cached.
        assertTrue(useCase("user:9")("2026-01-02").leftOrNull() is CalendarVideosError.Generic)
        // A null owner also answers Left.
        assertTrue(useCase(null)("2026-01-02").isLeft())
    }

    companion object {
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
