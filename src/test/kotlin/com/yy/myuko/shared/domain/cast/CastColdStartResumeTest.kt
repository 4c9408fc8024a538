/*
 * Checks the cold-start cast resume rules of CastPlaybackSession using an in-memory
 * CastResumeStore and a reporter that records event names. Every other collaborator is a proxy
 * that throws on any call, so the tests also show these rules never reach the controller, resolver
 * or repositories. A stored record is offered through pendingColdStartResume once the session is
 * built. Arming it and consuming the offer clears both the offer and the store, after which
 * takeArmedColdStartResume hands it out once, and only to the matching video and episode.
 */
package com.yy.myuko.shared.domain.cast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

/** The cold-start cast resume: offered once from the store, armed on confirm, taken only by the same episode. */
class CastColdStartResumeTest {
    /**
     * Holds at most one record; clear sets it to null, which the first test checks after consume.
     */
    private class MemoryStore(var record: CastResumeRecord?) : CastResumeStore {
        override fun load(): CastResumeRecord? = record
        override fun save(record: CastResumeRecord) { this.record = record }
        override fun clear() { record = null }
    }

    private val events = mutableListOf<String>()
    private val reporter = object : CastEventReporter {
        override fun report(name: String, attributes: Map<String, String>) { events += name }
    }

    /** A collaborator these rules never reach: any call fails the test. */
    private inline fun <reified T : Any> untouched(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            throw AssertionError("unexpected call ${method.name}")
        } as T

    /**
     * Only the reporter and the store are real; deviceId and castDiagSwitch are null.
     */
    private fun session(store: CastResumeStore) = CastPlaybackSession(
        controller = untouched(), playResolver = untouched(), eventReporter = reporter,
        entitlementRepo = untouched(), authRepository = untouched(), deviceId = null, castDiagSwitch = null,
        resumeStore = store,
    )

    /**
     * positionMillis 754 000 is the value the first test expects back from
     * takeArmedColdStartResume.
     */
    private fun record(videoId: String, episodeNum: Int) = CastResumeRecord(
        deviceId = "uuid:tv", deviceName = "客厅电视", videoId = videoId, videoTitle = "小小的我",
        playerCode = "line1", episodeName = "第${episodeNum}集", episodeNum = episodeNum,
        positionMillis = 754_000, savedAtMillis = 1,
    )

    @Test
    fun confirmedResumeIsTakenOnceBySameEpisodeAndStoreIsCleared() {
        val store = MemoryStore(record("42", 6))
        val session = session(store)
        val offered = session.pendingColdStartResume.value!!
        session.armColdStartResume(offered)
        session.consumeColdStartResume()
        assertNull(session.pendingColdStartResume.value)
        assertNull(store.record)

        // Dropping for the same video id returns false and keeps the armed resume. Episode 5 then
        // fails to match, episode 6 takes it once, and a second take gets null.
        assertFalse(session.dropColdStartResumeForOtherVideo("42"))
        assertNull(session.takeArmedColdStartResume("42", 5))
        assertEquals(754_000L, session.takeArmedColdStartResume("42", 6)?.positionMillis)
        assertNull(session.takeArmedColdStartResume("42", 6))
        // Only the arm step reported an event.
        assertEquals(listOf("cast_cold_resume_armed"), events)
    }

    @Test
    fun openingAnotherVideoDropsTheArmedResumeAndNothingIsOfferedWithoutAStore() {
        val session = session(MemoryStore(null))
        assertNull(session.pendingColdStartResume.value)
        // Arming works without any stored offer; opening video 77 returns true and discards the
        // armed resume.
        session.armColdStartResume(record("42", 6))
        assertTrue(session.dropColdStartResumeForOtherVideo("77"))
        assertNull(session.takeArmedColdStartResume("42", 6))
        // The session never connected, so its snapshot does not call for a wake lock.
        assertFalse(session.isConnected)
        assertFalse(shouldHoldCastWakeLock(session.snapshot.value))
    }
}
