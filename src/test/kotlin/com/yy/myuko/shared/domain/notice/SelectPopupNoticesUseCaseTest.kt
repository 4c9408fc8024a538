/*
 * Tests SelectPopupNoticesUseCase, which plans the popup notices to show and the ones to report as
 * read from the notice list, the stored history and today's date. FakeHistoryStore returns one
 * fixed history and ignores every write, so each plan depends only on the inputs. notice() gives
 * version 1 and OnChange frequency unless told otherwise. history() builds PopupNoticeHistory from
 * a presented flag, read versions by id, last presented dates and an optional watermark of time
 * and id.
 */
package com.yy.myuko.shared.domain.notice

import com.yy.myuko.shared.domain.notice.model.NoticeContentType
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.notice.model.PopupNoticeHistory
import com.yy.myuko.shared.domain.notice.model.PopupNoticeList
import com.yy.myuko.shared.domain.notice.model.PopupNoticePushFrequency
import com.yy.myuko.shared.domain.notice.model.PopupNoticeWatermark
import com.yy.myuko.shared.domain.notice.usecase.SelectPopupNoticesUseCase
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SelectPopupNoticesUseCaseTest {
    /**
     * A fixed date keeps the once-per-day rule deterministic.
     */
    private val today = LocalDate(2026, 12, 16)

    private class FakeHistoryStore(private val history: PopupNoticeHistory) : PopupNoticeHistoryStore {
        override fun readHistory(noticeIds: Collection<String>) = history
        override fun rememberPresented(notices: List<PopupNotice>, presentedDate: LocalDate) = Unit
        override fun rememberReportedRead(notices: List<PopupNotice>) = Unit
        override fun reportedReadVersions(noticeIds: Collection<String>) = emptyMap<String, Int>()
        override fun seedWatermark(watermark: PopupNoticeWatermark) = Unit
    }

    private fun notice(
        id: String,
        time: Long,
        top: Boolean = false,
        read: Boolean = false,
        frequency: PopupNoticePushFrequency = PopupNoticePushFrequency.OnChange,
    ) = PopupNotice(id, "t$id", "c", NoticeContentType.Text, top, 0, version = 1, noticeTime = time, read = read, pushFrequency = frequency)

    private fun history(
        presented: Boolean,
        readVersions: Map<String, Int> = emptyMap(),
        lastPresented: Map<String, LocalDate> = emptyMap(),
        watermark: PopupNoticeWatermark? = null,
    ) = PopupNoticeHistory(presented, readVersions, lastPresented, watermark)

    @Test
    fun firstOpenShowsTopNoticesOrElseOnlyTheNewest() {
        val withTop = listOf(notice("1", 10, top = true), notice("2", 30), notice("3", 20, top = true))
        // First open with top notices: only the tops, 1 and 3, are shown, and the newest notice 2
        // is left out because it is not top.
        val plan = SelectPopupNoticesUseCase(FakeHistoryStore(history(presented = false)), null)(
            PopupNoticeList(firstOpen = true, notices = withTop),
            today,
        )
        assertEquals(listOf("1", "3"), plan.noticesToShow.map { it.id })

        // No top notices: only the newest by time, 2 at 30, is shown, even though it is already
        // marked read. No watermark is planned.
        val noTop = listOf(notice("1", 10), notice("2", 30, read = true), notice("3", 20))
        val plain = SelectPopupNoticesUseCase(FakeHistoryStore(history(presented = false)), null)(
            PopupNoticeList(firstOpen = true, notices = noTop),
            today,
        )
        assertEquals(listOf("2"), plain.noticesToShow.map { it.id })
        assertNull(plain.watermarkToSeed)
    }

    @Test
    fun laterOpensShowOnlyUnreadNoticesAfterTheWatermark() {
        val notices = listOf(notice("1", 10), notice("2", 20), notice("3", 30))
        // Watermark at time 20, notice "2": notices 1 and 2 are at or before it, and notice 1's
        // version 1 is recorded as read.
        val store = FakeHistoryStore(
            history(presented = true, readVersions = mapOf("1" to 1), watermark = PopupNoticeWatermark(20, "2")),
        )
        val plan = SelectPopupNoticesUseCase(store, null)(PopupNoticeList(false, notices), today)
        // Only 3, newer than the watermark, is shown. Notice 1 is planned for a read report, and 2
        // is in neither list.
        assertEquals(listOf("3"), plan.noticesToShow.map { it.id })
        assertEquals(listOf("1"), plan.noticesToReport.map { it.id })
    }

    @Test
    fun dailyNoticeShowsOncePerDayAndEveryOpenAlways() {
        // d is DailyOnce at time 10, and e is EveryOpen at time 20; no watermark is given.
        val notices = listOf(
            notice("d", 10, frequency = PopupNoticePushFrequency.DailyOnce),
            notice("e", 20, frequency = PopupNoticePushFrequency.EveryOpen),
        )
        val shownToday = FakeHistoryStore(
            history(presented = true, readVersions = mapOf("d" to 1), lastPresented = mapOf("d" to today)),
        )
        // d was presented today, so only e is shown. d's recorded read version 1 puts it in the
        // report list.
        val plan = SelectPopupNoticesUseCase(shownToday, null)(PopupNoticeList(false, notices), today)
        assertEquals(listOf("e"), plan.noticesToShow.map { it.id })
        assertEquals(listOf("d"), plan.noticesToReport.map { it.id })

        // The same history one day later: d is due again, so both are shown.
        val nextDay = SelectPopupNoticesUseCase(shownToday, null)(PopupNoticeList(false, notices), LocalDate(2026, 12, 17))
        assertEquals(listOf("d", "e"), nextDay.noticesToShow.map { it.id })
    }
}
