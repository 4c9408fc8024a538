/*
 * Decides which popup notices to show on this open and which read ones to report. It reads the
 * history store for the listed ids and, when given, a local read cache. Notices are picked by push
 * frequency: every open, or daily once if not shown today. On-change notices are picked against a
 * version and time watermark. The result is a plan holding notices to show, notices to report, and
 * a watermark to seed when none can be derived.
 */
package com.yy.myuko.shared.domain.notice.usecase

import com.yy.myuko.shared.data.notice.local.NoticeReadSettings
import com.yy.myuko.shared.domain.notice.PopupNoticeHistoryStore
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.notice.model.PopupNoticeList
import com.yy.myuko.shared.domain.notice.model.PopupNoticePlan
import com.yy.myuko.shared.domain.notice.model.PopupNoticePushFrequency
import com.yy.myuko.shared.domain.notice.model.PopupNoticeWatermark

import kotlinx.datetime.LocalDate

/**
 * readCache may be null; then only stored read versions and each notice's own read flag mark it as
 * read.
 */
class SelectPopupNoticesUseCase(
    private val historyStore: PopupNoticeHistoryStore,
    private val readCache: NoticeReadSettings?,
) {
    operator fun invoke(
        result: PopupNoticeList,
        today: LocalDate = currentPopupNoticeDate(),
    ): PopupNoticePlan {
        val history = historyStore.readHistory(result.notices.map { it.id })
        // Ids the cache reports as read; this is an empty set when there is no cache.
        val cachedReadIds = readCache?.let { store ->
            result.notices.mapNotNullTo(mutableSetOf()) { notice ->
                notice.id.takeIf { store.isRead(it) }
            }
        } ?: emptySet()
        // Notices shown by frequency: every open, or once per day if not yet shown today.
        val frequencyNotices = result.notices.filter { notice ->
            when (notice.pushFrequency) {
                PopupNoticePushFrequency.OnChange -> false
                PopupNoticePushFrequency.EveryOpen -> true
                PopupNoticePushFrequency.DailyOnce -> history.lastPresentedDateById[notice.id] != today
            }
        }
        // An on-change notice is a candidate when the cache does not mark it read and its stored
        // read version is below its version. A missing version counts as 0, so version 1
        // qualifies. After a first presentation, the notice must also be unread.
        val watermarkCandidates = result.notices.filter { notice ->
            notice.pushFrequency == PopupNoticePushFrequency.OnChange &&
                (!history.hasPresented || !notice.read) &&
                notice.id !in cachedReadIds &&
                (history.readVersionById[notice.id] ?: 0) < notice.version
        }

        var watermarkChosen: List<PopupNotice>
        var watermark: PopupNoticeWatermark?
        if (!history.hasPresented) {
            // On the first presentation, all top candidates are shown. If none is top, only the
            // latest by time, then id, is shown, and no watermark is seeded.
            watermarkChosen = watermarkCandidates.filter { it.isTop }.ifEmpty {
                listOfNotNull(watermarkCandidates.maxWithOrNull(domainPopupNoticeTimeComparator))
            }
            watermark = null
        } else {
            // The newest notice already counted as read serves as the watermark when the history
            // stores none.
            val latest = result.notices
                .filter { notice ->
                    notice.read ||
                        notice.id in cachedReadIds ||
                        (history.readVersionById[notice.id] ?: 0) >= notice.version
                }
                .maxWithOrNull(domainPopupNoticeTimeComparator)
            val base = history.watermark ?: latest?.let {
                PopupNoticeWatermark(noticeTime = it.noticeTime, noticeId = it.id)
            }
            // With nothing read and no stored watermark, no on-change notice is shown. A watermark
            // is seeded at the newest notice so that only later notices count as new.
            if (base == null) {
                watermarkChosen = emptyList()
                watermark = result.notices.maxWithOrNull(domainPopupNoticeTimeComparator)?.let {
                    PopupNoticeWatermark(noticeTime = it.noticeTime, noticeId = it.id)
                }
            } else {
                // Only candidates strictly newer than the base qualify. With a base of time 10 and
                // id "7", a notice at time 10 with id "8" qualifies, but one with id "6" does not.
                watermarkChosen = watermarkCandidates.filter { it.isAfter(base) }
                watermark = null
            }
        }
        // The first presentation skips this cap here. The merge below still applies it when
        // frequency notices exist.
        if (history.hasPresented) {
            watermarkChosen = watermarkChosen.latestLimited()
        }

        // Merge frequency notices into the chosen list, keeping the original notice order.
        val automaticIds = (frequencyNotices + watermarkChosen)
            .mapTo(mutableSetOf()) { it.id }
        if (frequencyNotices.isNotEmpty()) {
            // Rebuilding from result.notices keeps list order and drops duplicate picks; the
            // merged list is then cut to the 5 latest.
            watermarkChosen = result.notices.filter { it.id in automaticIds }.latestLimited()
        }

        val chosenIds = watermarkChosen.mapTo(mutableSetOf()) { it.id }
        // Reports unread notices not shown now whose current version is already stored as read;
        // daily-once notices count only if shown today, and every-open notices never do.
        val reopenable = result.notices.filter { notice ->
            !notice.read &&
                notice.id !in chosenIds &&
                when (notice.pushFrequency) {
                    PopupNoticePushFrequency.OnChange -> (history.readVersionById[notice.id] ?: 0) >= notice.version
                    PopupNoticePushFrequency.EveryOpen -> false
                    PopupNoticePushFrequency.DailyOnce ->
                        history.lastPresentedDateById[notice.id] == today &&
                            (history.readVersionById[notice.id] ?: 0) >= notice.version
                }
        }
        // watermarkToSeed is non-null only when no base watermark could be found.
        return PopupNoticePlan(
            noticesToShow = watermarkChosen,
            noticesToReport = reopenable,
            watermarkToSeed = watermark,
        )
    }
}
