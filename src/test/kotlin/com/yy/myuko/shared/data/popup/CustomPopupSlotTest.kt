/*
 * Assembles the custom popup slot from in-memory settings, a blob-backed body cache, and scripted
 * rule and body APIs, then drives pick, markShown and markBroken to check how priority, frequency,
 * time windows, revocation and body availability decide which web popup is shown.
 */
package com.yy.myuko.shared.data.popup

import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CustomPopupSlotTest {
    /**
     * One settings store backs the rules repository and the bodies' id key values.
     */
    private val settings = PropertiesSettings(Properties())
    /**
     * A settable clock, so a test can move to the next day.
     */
    private var nowMs = 1_700_000_000_000L
    private val repository = PopupRulesRepository(settings, now = { nowMs })
    private val cache = WebPopupBodyCache(InMemoryWebPopupBlobStore())
    private var rules: String? = null
    private val fetchedBodies = mutableListOf<String>()
    /**
     * The body API's answer; swapped to make bodies unavailable.
     */
    private var bodyAnswer: (String, Int) -> WebPopupBodyResult = { id, version -> WebPopupBodyResult.Ok(body(id, version)) }
    private val feed = WebPopupFeed(
        api = object : PopupRulesApi { override suspend fun fetch(): String? = rules },
        repository = repository,
        bodyCache = cache,
    )
    private val bodies = WebPopupBodies(
        api = object : WebPopupBodyApi {
            override suspend fun fetch(popupId: String, contentVersion: Int): WebPopupBodyResult {
                fetchedBodies += popupId
                return bodyAnswer(popupId, contentVersion)
            }
        },
        cache = cache,
        repository = repository,
        idKeyValues = settings,
    )
    private val slot = DefaultCustomPopupSlot(CustomPopupSwitch(), repository, CustomPopupTelemetry.None, WebPopupSlotSource(feed, bodies))

    @After
    fun tearDown() {
        // The debug override is global, so it is cleared after every test.
        CustomPopupDebug.forced = null
    }

    private fun body(id: String, version: Int) = WebPopupBodyDto(id, version, "", "<p>$id</p>", "", "")

    /**
     * Builds one web popup rule as JSON with content version 1.
     */
    private fun popup(id: String, priority: Int = 0, frequency: String = "always", times: Int = 0, beforeNotice: Boolean = false, start: Long = 0, end: Long = 0) =
        """{"popupId":"$id","kind":"web","priority":$priority,"beforeNotice":$beforeNotice,"web":{"contentVersion":1},""" +
            """"frequency":{"type":"$frequency","times":$times},"startAt":$start,"endAt":$end}"""

    @Test
    fun pickFetchesRulesAndBodiesAndTakesTheHighestPriority() = runBlocking {
        rules = """{"popups":[${popup("a", priority = 1)},${popup("b", priority = 5, beforeNotice = true)}]}"""
        val picked = slot.pick()
        // b wins on priority 5 over 1, and both bodies were fetched.
        assertEquals("b", picked?.popupId)
        assertTrue(picked!!.kind.usesWebView)
        assertEquals(setOf("a", "b"), fetchedBodies.toSet())
        // b is marked beforeNotice and its body is cached.
        assertTrue(slot.hasCachedBeforeNotice())
        assertEquals("<p>b</p>", bodies.cached(picked)?.html)
    }

    @Test
    fun revokedAndDroppedPopupsLeaveRulesAndBodyCache() = runBlocking {
        rules = """{"popups":[${popup("a")},${popup("b")}]}"""
        slot.pick()
        // c is listed but also revoked, and b is dropped from the new rules.
        rules = """{"popups":[${popup("a")},${popup("c")}],"revoked":["c"]}"""
        assertTrue(feed.refresh())
        assertEquals(listOf("a"), repository.webPopups().map { it.popupId })
        // b's body leaves the cache with its rule.
        assertNull(cache.get("b", 1))
        // An unreadable document keeps what was accepted.
        rules = "not json"
        assertFalse(feed.refresh())
        assertEquals(listOf("a"), repository.webPopups().map { it.popupId })
    }

    @Test
    fun frequencyTimeWindowAndBrokenBodiesGateThePick() = runBlocking {
        // later has the top priority but starts ten days from now, so it is outside its window.
        rules = """{"popups":[${popup("once", priority = 9, frequency = "once")},${popup("daily", priority = 5, frequency = "daily", times = 1)},""" +
            """${popup("later", priority = 10, start = nowMs + 10 * 86_400_000L)}]}"""
        val first = slot.pick()!!
        assertEquals("once", first.popupId)
        slot.markShown(first)
        val second = slot.pick()!!
        assertEquals("daily", second.popupId)
        slot.markShown(second)
        // once is spent and daily has used its one time for the day.
        assertNull(slot.pick())
        // The next day the daily popup is back; the one-off stays spent.
        nowMs += 86_400_000L
        assertEquals("daily", slot.pick()?.popupId)
        // A popup marked broken is no longer picked.
        slot.markBroken(second)
        assertNull(slot.pick())
    }

    @Test
    fun switchOffAndUnavailableBodiesGiveNoPopup() = runBlocking {
        rules = """{"popups":[${popup("a")}]}"""
        bodyAnswer = { _, _ -> WebPopupBodyResult.Unavailable(404) }
        // A 404 body leaves nothing to show.
        assertNull(slot.pick())
        assertNull(slot.pick())
        // An unavailable version is asked for once only.
        assertEquals(listOf("a"), fetchedBodies)
        bodyAnswer = { id, version -> WebPopupBodyResult.Ok(body(id, version)) }
        CustomPopupDebug.forced = false
        // Forcing the switch off gives no popup even with a good body.
        assertNull(slot.pick())
    }

    @Test
    fun noticeYieldIsRecordedAndRestored() {
        slot.recordNoticeYield(listOf("n1", "n2"))
        // Any overlap with the recorded notice ids counts as yielded before.
        assertTrue(slot.noticeYieldedBefore(listOf("n2", "n3")))
        slot.restoreNoticeYield(listOf("n1", "n2"))
        // Restoring the same ids clears the record.
        assertFalse(slot.noticeYieldedBefore(listOf("n1")))
    }
}
