/*
 * Persists popup rules and per-popup display state in one Settings store, and decides which rules
 * may show now. acceptWebPopups replaces the stored rule list. eligible reads it back and filters
 * by time window, broken version, and the counts written by recordShown. Public methods are
 * synchronized on the instance, so read-modify-write of counts and the yielded set cannot
 * interleave through this object. Stored JSON that fails to decode reads as empty.
 */
package com.yy.myuko.shared.data.popup

import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.currentTimeMillis
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * 弹窗规则与展示记录，存在 [settings]（"custom_popup"）里：
 * - `web_popups`：最近一次接受的 Web 弹窗规则；
 * - `shown.<id>`：该弹窗的展示次数（`<日序号>:<当日次数>:<总次数>`）；
 * - `broken.<id>`：正文损坏的内容版本，此版本不再出；
 * - `yielded_notices`：曾让位给自定义弹窗的公告 id。
 *
 * [onEvent] 收到规则层面的拒绝（缺内容版本的规则）埋点。
 */
class PopupRulesRepository(
    private val settings: Settings,
    private val onEvent: (CustomPopupEvent) -> Unit = {},
    private val now: () -> Long = ::currentTimeMillis,
) {
    private val metasSerializer = ListSerializer(WebPopupMetaDto.serializer())
    private val idsSerializer = ListSerializer(String.serializer())

    /** 接受一份规则：丢掉无 id、无内容版本或被撤回的条目，存下其余并返回。 */
    @Synchronized
    fun acceptWebPopups(list: WebPopupList.Listed): List<WebPopupMetaDto> {
        // Entries that fail to decode are dropped silently and never reach the reject report.
        val decoded = list.entries.mapNotNull { entry ->
            runCatching { popupRulesJson.decodeFromJsonElement(WebPopupMetaDto.serializer(), entry) }.getOrNull()
        }
        // A rule without a content version cannot be fetched; it is reported once, here.
        decoded.filter { it.popupId.isNotEmpty() && it.web.contentVersion <= 0 }.forEach { meta ->
            onEvent(CustomPopupEvent.Reject(meta.popupId, meta.kind.ifEmpty { "web" }, "home", null, "invalid_rule", "load"))
        }
        // Revoked ids are removed here. distinctBy keeps the first occurrence, so for [A v1, A v2]
        // the entry A v1 is stored.
        val metas = decoded.filter { it.popupId.isNotEmpty() && it.web.contentVersion > 0 && it.popupId !in list.revoked }
            .distinctBy { it.popupId }
        // Overwrites the whole list, so a rule absent from the new document disappears. Its shown
        // and broken keys are left in place.
        settings.putString(KEY_WEB_POPUPS, popupRulesJson.encodeToString(metasSerializer, metas))
        return metas
    }

    /** 当前存着的 Web 弹窗规则。 */
    @Synchronized
    fun webPopups(): List<WebPopupMetaDto> =
        settings.getStringOrNull(KEY_WEB_POPUPS)
            ?.let { runCatching { popupRulesJson.decodeFromString(metasSerializer, it) }.getOrNull() }
            .orEmpty()

    /** 此刻可出的规则：在时间窗内、未损坏、频次未用尽，按优先级从高到低。 */
    @Synchronized
    fun eligible(): List<WebPopupMetaDto> {
        val nowMs = now()
        // A startAt or endAt of 0 or less leaves that side open, and endAt is exclusive. For
        // example, with start 100 and end 200, now 199 passes and now 200 fails.
        return webPopups().filter { meta ->
            val inWindow = (meta.startAt <= 0 || nowMs >= meta.startAt) && (meta.endAt <= 0 || nowMs < meta.endAt)
            // A missing key reads as null, which never equals a version, so the popup is not
            // broken.
            val broken = settings.getIntOrNull(KEY_BROKEN + meta.popupId) == meta.web.contentVersion
            inWindow && !broken && frequencyAllows(meta, nowMs)
        }.sortedByDescending { it.priority }
    }

    // once allows total < max(times, 1), so times 0 still allows one show. daily with times <= 0
    // is unlimited. Otherwise a new day resets the check, e.g. times 2 with stored "20000:2:7" is
    // blocked on day 20000 and allowed on 20001. always or an empty type caps the lifetime total
    // only when times > 0. Any unknown type allows a single show ever.
    private fun frequencyAllows(meta: WebPopupMetaDto, nowMs: Long): Boolean {
        val (day, dayCount, total) = shownCounts(meta.popupId)
        val times = meta.frequency.times
        return when (meta.frequency.type) {
            "once" -> total < times.coerceAtLeast(1)
            "daily" -> times <= 0 || day != dayIndex(nowMs) || dayCount < times
            "always", "" -> times <= 0 || total < times
            else -> total < 1
        }
    }

    private fun shownCounts(popupId: String): Triple<Long, Int, Int> {
        // Missing or malformed parts fall back to day -1 and zero counts. A popup never shown
        // therefore reads as fresh on every check.
        val parts = settings.getStringOrNull(KEY_SHOWN + popupId)?.split(':')
        return Triple(
            parts?.getOrNull(0)?.toLongOrNull() ?: -1L,
            parts?.getOrNull(1)?.toIntOrNull() ?: 0,
            parts?.getOrNull(2)?.toIntOrNull() ?: 0,
        )
    }

    /** 记一次展示。 */
    @Synchronized
    fun recordShown(popupId: String) {
        val today = dayIndex(now())
        val (day, dayCount, total) = shownCounts(popupId)
        // For example, stored "19999:3:10" recorded on day 20000 becomes "20000:1:11".
        val newDayCount = if (day == today) dayCount + 1 else 1
        settings.putString(KEY_SHOWN + popupId, "$today:$newDayCount:${total + 1}")
    }

    /** 该弹窗此内容版本的正文损坏，不再出。 */
    @Synchronized
    fun markBroken(popupId: String, version: Int) {
        settings.putInt(KEY_BROKEN + popupId, version)
    }

    /** 记下让位给自定义弹窗的公告。 */
    @Synchronized
    fun recordNoticeYield(noticeIds: Collection<String>) {
        // This is a set union, so repeated ids collapse into one.
        saveYielded(yieldedNotices() + noticeIds)
    }

    /** 撤回让位记录（弹窗没弹完、公告照常弹时）。 */
    @Synchronized
    fun restoreNoticeYield(noticeIds: Collection<String>) {
        // Only the given ids are removed. Other yields stay recorded.
        saveYielded(yieldedNotices() - noticeIds.toSet())
    }

    /** 这批公告里是否有曾让过位的。 */
    @Synchronized
    fun noticeYieldedBefore(noticeIds: Collection<String>): Boolean {
        val yielded = yieldedNotices()
        // True when any id overlaps. An empty list gives false.
        return noticeIds.any { it in yielded }
    }

    // A value that fails to decode yields an empty set. The next save then overwrites it with only
    // the new ids.
    private fun yieldedNotices(): Set<String> =
        settings.getStringOrNull(KEY_YIELDED)
            ?.let { runCatching { popupRulesJson.decodeFromString(idsSerializer, it) }.getOrNull() }
            .orEmpty().toSet()

    private fun saveYielded(ids: Set<String>) {
        settings.putString(KEY_YIELDED, popupRulesJson.encodeToString(idsSerializer, ids.toList()))
    }

    // Shifts by 8 hours before integer division, so days roll over at 16:00 UTC. For example,
    // 57_600_000 ms gives (57_600_000 + 28_800_000) / 86_400_000 = 1.
    private fun dayIndex(ms: Long): Long = (ms + UTC8_OFFSET_MS) / DAY_MS

    private companion object {
        const val KEY_WEB_POPUPS = "web_popups"
        const val KEY_SHOWN = "shown."
        const val KEY_BROKEN = "broken."
        const val KEY_YIELDED = "yielded_notices"
        const val DAY_MS = 86_400_000L
        const val UTC8_OFFSET_MS = 8 * 3_600_000L
    }
}
