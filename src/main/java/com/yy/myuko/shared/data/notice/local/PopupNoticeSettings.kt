/*
 * Implements the popup-notice history store over one Settings bucket. Per-notice values live under
 * id-prefixed keys, and there is a single global watermark made of a time and an id.
 * rememberPresented raises each notice's read version, stamps the presented date, advances the
 * watermark to the batch maximum and sets the presented flag. seedWatermark does the last two
 * steps for a watermark supplied by the caller. Notices and watermarks are both ordered by time,
 * then by id, using a numeric comparison when both ids parse as Long.
 */
package com.yy.myuko.shared.data.notice.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.notice.PopupNoticeHistoryStore
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.notice.model.PopupNoticeHistory
import com.yy.myuko.shared.domain.notice.model.PopupNoticeWatermark
import kotlinx.datetime.LocalDate

/**
 * 弹窗公告持久化。
 *
 * 持久化的是「水位线 + 历史」。核心模型:
 *  - [PopupNoticeHistory.hasPresented]:是否已展示过首批;false 即首次打开。
 *  - [PopupNoticeHistory.watermark]:已展示公告的水位线(notice_time + notice_id)。
 *
 * 历史分为三类,互不覆盖:
 *  - read_version:本地已读版本。
 *  - last_presented_date:展示当日 epoch-day。
 *  - reported_version:已上报给服务端的版本,防重复上报。
 *
 * 各公告的 read_version / last_presented_date / reported_version 用 russhwolf multiplatform-settings
 * 按公告 id 键存储(跨进程重启保留)。
 */
class PopupNoticeSettings(factory: Settings.Factory) : PopupNoticeHistoryStore {
    private val settings: Settings = factory.create(BUCKET)

    /**
     * Blank IDs are skipped, and IDs with no stored value are left out of the maps instead of
     * getting defaults. The presented flag and watermark are global, so an empty list returns only
     * those.
     */
    override fun readHistory(noticeIds: Collection<String>): PopupNoticeHistory {
        // 只读取传入 id 的历史。
        val read = noticeIds.filter { it.isNotBlank() }.mapNotNull { id ->
            settings.getIntOrNull(readVersionKey(id))?.let { id to it }
        }.toMap()
        // Dates are kept as epoch days in a Long and rebuilt with LocalDate.fromEpochDays.
        val lastPresented = noticeIds.filter { it.isNotBlank() }.mapNotNull { id ->
            settings.getLongOrNull(lastPresentedDateKey(id))?.let { id to LocalDate.fromEpochDays(it) }
        }.toMap()
        val time = settings.getLongOrNull(KEY_WATERMARK_TIME)
        // Whether a watermark exists is decided by the time key alone; the id is read only when a
        // time is present.
        val watermark = time?.let { PopupNoticeWatermark(it, settings.getString(KEY_WATERMARK_ID, "")) }
        return PopupNoticeHistory(
            hasPresented = settings.getBoolean(KEY_HAS_PRESENTED, false),
            readVersionById = read,
            lastPresentedDateById = lastPresented,
            watermark = watermark,
        )
    }

    override fun rememberPresented(notices: List<PopupNotice>, presentedDate: LocalDate) {
        if (notices.isEmpty()) return
        for (notice in notices) {
            val vKey = readVersionKey(notice.id)
            // The stored version only rises, and a missing key counts as 0. For example, with 3
            // stored, version 2 leaves 3 and version 5 writes 5.
            if (notice.version > settings.getInt(vKey, 0)) {
                settings.putInt(vKey, notice.version)
            }
            // The date is overwritten without a check, so it always holds the latest presentation.
            settings.putLong(lastPresentedDateKey(notice.id), presentedDate.toEpochDays())
        }
        // 水位线单调推进:仅当新批最大水位大于现值时才更新,绝不回退。
        val current = readHistory(emptyList()).watermark
        val newMax = notices.maxWithOrNull(localPopupNoticeTimeComparator)
            ?.let { PopupNoticeWatermark(it.noticeTime, it.id) }
        // Example: with current (1000, "9") and batch maximum (1000, "10"), the times are equal,
        // both ids are numeric and 10 > 9, so the watermark moves. A batch maximum of (900, "50")
        // leaves it unchanged.
        if (newMax != null && (current == null || compareWatermarks(newMax, current) > 0)) {
            settings.putLong(KEY_WATERMARK_TIME, newMax.noticeTime)
            settings.putString(KEY_WATERMARK_ID, newMax.noticeId)
        }
        // The flag is set after any non-empty batch, even when the watermark did not move.
        settings.putBoolean(KEY_HAS_PRESENTED, true)
    }

    override fun rememberReportedRead(notices: List<PopupNotice>) {
        for (notice in notices) {
            // 只保留较大的已上报版本。
            val key = reportedVersionKey(notice.id)
            // Reported versions sit under their own prefix, so raising them never changes the
            // local read versions.
            if (notice.version > settings.getInt(key, 0)) {
                settings.putInt(key, notice.version)
            }
        }
    }

    /**
     * Only IDs with a recorded report appear, so an absent entry means nothing has been reported
     * for that ID.
     */
    override fun reportedReadVersions(noticeIds: Collection<String>): Map<String, Int> =
        noticeIds.filter { it.isNotBlank() }.mapNotNull { id ->
            settings.getIntOrNull(reportedVersionKey(id))?.let { id to it }
        }.toMap()

    override fun seedWatermark(watermark: PopupNoticeWatermark) {
        // 水位线只前进不后退。
        val current = readHistory(emptyList()).watermark
        if (current == null || compareWatermarks(watermark, current) > 0) {
            settings.putLong(KEY_WATERMARK_TIME, watermark.noticeTime)
            settings.putString(KEY_WATERMARK_ID, watermark.noticeId)
        }
        // The flag is set even when the seed is not newer than the current watermark.
        settings.putBoolean(KEY_HAS_PRESENTED, true)
    }

    private fun readVersionKey(noticeId: String) = "$PREFIX_READ_VERSION$noticeId"

    private fun lastPresentedDateKey(noticeId: String) = "$PREFIX_LAST_PRESENTED_DATE$noticeId"

    private fun reportedVersionKey(noticeId: String) = "$PREFIX_REPORTED_VERSION$noticeId"

    private companion object {
        const val BUCKET = "popupNoticeSettings"
        // 已展示首批快照标记:true=首批已展示,false=首次打开。
        const val KEY_HAS_PRESENTED = "hasPresented"

        // 水位线:notice_time 毫秒 + notice_id。
        const val KEY_WATERMARK_TIME = "watermarkTime"
        const val KEY_WATERMARK_ID = "watermarkId"

        // 按公告 id 存储的历史键前缀。
        const val PREFIX_READ_VERSION = "readVersion."
        const val PREFIX_LAST_PRESENTED_DATE = "lastPresentedDate."
        const val PREFIX_REPORTED_VERSION = "reportedVersion."
    }
}

/**
 * rememberPresented uses this comparator to pick the batch maximum. It orders the same way as
 * compareWatermarks, so that maximum and the stored watermark compare consistently.
 */
internal val localPopupNoticeTimeComparator: Comparator<PopupNotice> = Comparator { a, b -> comparePopupNotices(a, b) }

// Numeric ids compare by value, anything else falls back to string order.
private fun compareLocalNoticeIds(left: String, right: String): Int {
    val leftLong = left.toLongOrNull()
    val rightLong = right.toLongOrNull()
    // "10" vs "9" compare by value as 10 > 9, whereas plain string order would put "10" first. If
    // either id does not parse, for example "10" vs "abc", string order is used.
    return if (leftLong != null && rightLong != null) compareValues(leftLong, rightLong) else left.compareTo(right)
}

internal fun compareWatermarks(watermark: PopupNoticeWatermark, other: PopupNoticeWatermark): Int {
    val byTime = compareValues(watermark.noticeTime, other.noticeTime)
    return if (byTime != 0) byTime else compareLocalNoticeIds(watermark.noticeId, other.noticeId)
}

private fun comparePopupNotices(notice: PopupNotice, other: PopupNotice): Int {
    val byTime = compareValues(notice.noticeTime, other.noticeTime)
    return if (byTime != 0) byTime else compareLocalNoticeIds(notice.id, other.id)
}
