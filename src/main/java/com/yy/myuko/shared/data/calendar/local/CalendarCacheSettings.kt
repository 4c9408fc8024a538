/*
 * Caches calendar responses as JSON strings in a named Settings store, with one data key and one
 * savedAt key per owner and playDate. write stores the pair under writeLock and then prunes slots
 * whose date falls outside the window around today. read returns the data whatever its age, and
 * only isFresh reports age from the savedAt key. patchVideo edits one video's flags across an
 * owner's slots under the same lock, and clearOwner drops every slot of an owner.
 */
package com.yy.myuko.shared.data.calendar.local

import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.calendar.model.CalendarVideoResponseData
import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlin.time.Clock

/**
 * 追番看板按 playDate 的 JSON 缓存（基于 [Settings]）。
 *
 * - 每个 playDate 一个 key，按归属隔离：`v2:<owner>:<playDate>:{data,savedAt}`，
 *   owner 为 `user:<uid>`（已登录）或 `guest`（未登录），见 [ownerKeyOf]。
 * - 每次写入后删除 playDate 落在「今天 ± 7 天」以外的槽位（[pruneOutsideWindow]）。
 * - 旧格式 `v1:` 槽 key 在构造时一次性清除。
 * - [patchVideo] 就地改写缓存 JSON 中的收藏/订阅，保留其余缓存数据（不删 key）。
 * - JSON 解析失败一律吞（返回 null / 静默跳过单槽）。
 */
class CalendarCacheSettings(
    factory: Settings.Factory,
    private val today: () -> LocalDate = { Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date },
) {
    private val settings: Settings = factory.create(name = "calendarCache")

    init {
        // 一次性：清掉旧格式的 v1 槽。
        runCatching { settings.keys.filter { it.startsWith("v1:") }.forEach { settings.remove(it) } }
    }

    // The playDate sits between the last two colons of both key kinds, which pruneOutsideWindow
    // relies on to recover the date from any v2 key.
    private fun dataKey(ownerKey: String, playDate: String) = "v2:$ownerKey:$playDate:data"

    private fun timeKey(ownerKey: String, playDate: String) = "v2:$ownerKey:$playDate:savedAt"

    companion object {
        /**
         * ignoreUnknownKeys lets cached JSON that carries extra fields still decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** 已登录 = `user:<uid>`（uid 为空白则 null），未登录 = `guest`，Unknown = null（不缓存）。 */
        fun ownerKeyOf(loginState: LoginState): String? = when (loginState) {
            is LoginState.LoggedIn -> loginState.userId?.takeIf { !it.isBlank() }?.let { userOwner(it) }
            LoginState.LoggedOut -> "guest"
            LoginState.Unknown -> null
        }

        /**
         * For example, userId "abc" gives "user:abc", which becomes the second segment of every
         * key for that user.
         */
        fun userOwner(userId: String): String = "user:$userId"
    }
        // Guards write's pair of puts and patchVideo's read-modify-write; clearOwner and
        // pruneOutsideWindow remove keys without taking it.
        private val writeLock = Any()

    // 缓存归属键：`user:<uid>`（已登录）或 `guest`（未登录）。
    fun read(ownerKey: String, playDate: String): CalendarVideoResponseData? {
        val raw = settings.getStringOrNull(dataKey(ownerKey, playDate)) ?: return null
        // Malformed JSON yields null instead of throwing, so a corrupt slot reads the same as a
        // missing one.
        return json.runCatching { decodeFromString(CalendarVideoResponseData.serializer(), raw) }.getOrNull()
    }

    fun write(ownerKey: String, playDate: String, value: CalendarVideoResponseData) {
        val raw = json.encodeToString(CalendarVideoResponseData.serializer(), value)
        // 数据与时间戳在同一把锁内写入。
        synchronized(writeLock) {
            settings.putString(dataKey(ownerKey, playDate), raw)
            settings.putLong(timeKey(ownerKey, playDate), currentTimeMillis())
        }
        // Runs after the lock is released, and the date just written is exempt, so a fresh write
        // is never pruned straight away even when it lies outside the window.
        pruneOutsideWindow(playDate)
    }

    // savedAtEpochMs >= now - maxAgeMs → 新鲜可读；缺失 → 不新鲜。
    // 时钟回拨致 now < savedAt（负差）一律视为不新鲜。
    fun isFresh(ownerKey: String, playDate: String, maxAgeMs: Long): Boolean {
        val savedAt = settings.getLongOrNull(timeKey(ownerKey, playDate)) ?: return false
        val age = currentTimeMillis() - savedAt
        // With maxAgeMs 60000, a slot saved 30000 ms ago has age 30000 and is fresh, while one
        // saved 70000 ms ago is not.
        return age in 0..maxAgeMs
    }

    /**
     * 就地改写某 [videoId] 在该归属键下所有槽位缓存 JSON 中的 isFavorite/isSubscribed（null = 该字段不动），
     * 保留每槽其余全部字段；跳过解析失败的槽。返回改动的槽数。
     */
    fun patchVideo(ownerKey: String, videoId: String, isFavorite: Boolean?, isSubscribed: Boolean?): Int {
        // Returns 0 without touching the store when there is no video or no flag to change.
        if (videoId.isBlank() || (isFavorite == null && isSubscribed == null)) return 0
        var changed = 0
        // The quoted id is only a cheap substring test; decoding and the videoId comparison below
        // decide the real match.
        val needle = "\"$videoId\""
        val dataPrefix = "v2:$ownerKey:"
        // An exception from the store stops the remaining slots, and the count then covers only
        // the slots written before it.
        runCatching {
            synchronized(writeLock) {
                // Only data keys are rewritten, so savedAt is untouched and a patch does not
                // change freshness.
                settings.keys.filter { it.startsWith(dataPrefix) && it.endsWith(":data") }.forEach slot@{ key ->
                    val raw = settings.getStringOrNull(key) ?: return@slot
                    if (!raw.contains(needle)) return@slot // 快筛，避免无谓解析
                    val data = json.runCatching { decodeFromString(CalendarVideoResponseData.serializer(), raw) }.getOrNull() ?: return@slot
                    val patched = data.copy(data = data.data.map { day ->
                        day.copy(videoCalendarData = day.videoCalendarData.map { info ->
                            if (info.videoId != videoId) info
                            else info.copy(
                                isFavorite = isFavorite?.let { if (it) 1 else 0 } ?: info.isFavorite,
                                isSubscribed = isSubscribed?.let { if (it) 1 else 0 } ?: info.isSubscribed,
                            )
                        })
                    })
                    // Re-encodes only when a flag actually differs, so the returned count excludes
                    // slots that already held the requested values.
                    if (patched != data) {
                        settings.putString(key, json.encodeToString(CalendarVideoResponseData.serializer(), patched))
                        changed++
                    }
                }
            }
        }
        return changed
    }

// 删除指定归属键下的全部缓存槽。
    fun clearOwner(ownerKey: String) {
        // The trailing colon keeps "user:1" from matching keys of "user:12".
        val prefix = "v2:$ownerKey:"
        runCatching {
            settings.keys.filter { it.startsWith(prefix) }.forEach { settings.remove(it) }
        }
    }

    // 删除 playDate 落在「今天 ± 7 天」以外的 v2 槽位；当前 playDate 与日期无法解析的槽保留。

    private fun pruneOutsideWindow(playDate: String) {
        runCatching {
            val date = today()
            val lower = date.plus(DatePeriod(days = -7))
            // Both bounds are inclusive: a slot 7 days before today is kept, and one 8 days before
            // is removed.
            val upper = date.plus(DatePeriod(days = 7))
          settings.keys
                .filter { it.startsWith("v2:") && it.substringBeforeLast(':').substringAfterLast(':') != playDate }
                .filter { key ->
                    val day = runCatching { LocalDate.parse(key.substringBeforeLast(':').substringAfterLast(':')) }.getOrNull()
                    // Keys whose date segment does not parse give null and are kept.
                    day != null && (day < lower || day > upper)
                }
                .forEach { settings.remove(it) }
        }
    }
}
