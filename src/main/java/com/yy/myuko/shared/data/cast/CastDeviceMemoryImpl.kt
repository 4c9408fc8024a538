/*
 * Keeps cast-related memory in a Settings store named "castSettings" under four keys, each holding
 * JSON or a boolean. Every public method reads its whole key, decodes it, edits the map or list in
 * memory and writes the whole value back. A value that cannot be read is logged and treated as
 * empty but left in place until the next write replaces it. needsProxy and rememberNeedsProxy take
 * the time from the caller, while consumeEntryHint and remember use the injected todayKey and
 * nowMillis.
 */
package com.yy.myuko.shared.data.cast

import co.touchlab.kermit.Logger

import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.shared.domain.cast.CastDeviceMemory
import com.yy.myuko.shared.domain.cast.RememberedCastDevice
import com.yy.myuko.shared.domain.cast.castCapabilities

import kotlin.time.Clock

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json

/**
 * 持久化投屏设备记录 + 每设备 proxy 标记。
 *
 * - **proxyNeededAt**：按 device.id 记录需要代理的时间戳，TTL 7 天；超 TTL 视为未命中。
 *   写入时剔除过期项，按时间保留最近 31 条再追加本次记录，故最多 32 条。
 * - **entryHintDates**：按设备记录「上次展示日期」（本地自然日 `yyyy-MM-dd`）。
 *   [consumeEntryHint] 在同一天对同一设备只提示一次；跨日允许再次提示。最多保留 32 台设备。
 * - **rememberedDevices**：最近 5 台投屏过的设备。
 * - **firstSuccessGuide**：one-shot，只有第一次调用返回 true。
 *
 * 读写纯同步，解析失败回到空记录。
 */
class CastDeviceMemoryImpl(
    factory: Settings.Factory,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val todayKey: () -> String = {
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
    },
    private val nowMillis: () -> Long = { com.yy.myuko.core.platform.currentTimeMillis() },
) : CastDeviceMemory {

    // CastResumeStoreImpl passes the same store name, so all keys in both classes must stay
    // distinct.
    private val settings: Settings = factory.create("castSettings")
    private val log: Logger = logger("CastDeviceMemory")

    override fun needsProxy(deviceId: String, now: Long): Boolean {
        // A device with no entry, or a record that cannot be read, gives false.
        val ts = proxyNeededAt()[deviceId] ?: return false
        val age = now - ts
        // The range is inclusive: with ts = 1000, now = 604,801,000 gives an age of exactly
        // 604,800,000 and still hits, one millisecond later misses. A timestamp later than now
        // gives a negative age and also misses.
        return age in 0..(7L * 24L * 3600L * 1000L)
    }

    override fun rememberNeedsProxy(deviceId: String, now: Long) {
        val ttlMs = 7L * 24L * 3600L * 1000L
        // Removing the device first keeps its old timestamp out of the 31 kept entries, so only
        // the fresh one is stored.
        val filtered = (proxyNeededAt() - deviceId)
            .filterValues { ts -> now - ts in 0..ttlMs }
        // Sorting oldest first and keeping the last 31 drops the oldest entries. The device's own
        // entry is appended last, so the stored map runs from oldest to newest.
        val capped = (filtered.entries.sortedBy { it.value }.map { it.key to it.value }.takeLast(31) + (deviceId to now))
            .toMap()
        settings.putString(PROXY_NEEDED_AT, json.encodeToString(capped))
    }

    override fun consumeEntryHint(deviceId: String): Boolean {
        val today = todayKey()
        val lastDates = decodeDates()
        // This is a plain string comparison, so any change in the format or time zone of todayKey
        // counts as a new day. A repeat on the same day writes nothing.
        if (lastDates[deviceId] == today) return false
        // Removing and re-adding moves the device to the end of the iteration order. With 32
        // devices stored, a new device pushes out the first one, which is the one updated longest
        // ago.
        val updated = (lastDates - deviceId + (deviceId to today))
            .entries.toList().takeLast(32).associate { it.key to it.value }
        settings.putString(ENTRY_HINT_DATES, json.encodeToString(updated))
        return true
    }

    override fun rememberedDevices(): List<RememberedCastDevice> {
        val raw = settings.getStringOrNull(REMEMBERED_DEVICES) ?: return emptyList()
        // On a decode failure the bad value stays stored; the next remember overwrites it with a
        // list built from an empty start.
        val list: List<StoredCastDevice> = runCatching { json.decodeFromString<List<StoredCastDevice>>(raw) }
            .onFailure { e ->
                log.e(e) { "投屏设备记录无法解析，按空记录恢复" }
            }
            .getOrDefault(emptyList())
        // Newest first, capped at 5 even if the stored list is longer.
        return list.map { it.toDomain() }.sortedByDescending { it.lastUsedAtMillis }.take(5)
    }

    override fun remember(device: DeviceInfo) {
        val capabilities = device.castCapabilities()
        val current = RememberedCastDevice(
            id = device.id,
            name = device.friendlyName,
            manufacturer = device.manufacturer,
            modelName = device.modelName,
            supportsProgress = capabilities.canQueryProgress,
            supportsVolume = capabilities.canControlVolume,
            lastUsedAtMillis = nowMillis(),
            location = device.locationUrl,
        )
        // 按 id 或 locationUrl 去掉同一设备的旧记录，避免同一设备以不同身份重复出现。
        val previous = rememberedDevices()
            .filterNot { it.id == device.id || it.location == device.locationUrl }
        // previous is already newest first, so putting current in front and keeping 5 drops the
        // oldest. For example, 5 stored plus a new device gives 6, and the last one is cut.
        val next = (listOf(current) + previous).take(5)
        val storedList = next.map { it.toStored() }
        settings.putString(REMEMBERED_DEVICES, json.encodeToString(storedList))
    }

    override fun consumeFirstSuccessGuide(): Boolean {
        // After the first call writes true, every later call returns false.
        if (settings.getBoolean(FIRST_SUCCESS_GUIDE, false)) return false
        settings.putBoolean(FIRST_SUCCESS_GUIDE, true)
        return true
    }

    private fun proxyNeededAt(): Map<String, Long> {
        val raw = settings.getStringOrNull(PROXY_NEEDED_AT) ?: return emptyMap()
        return runCatching { json.decodeFromString<Map<String, Long>>(raw) }
            .onFailure { e ->
                log.e(e) { "投屏要代理记录无法解析，按空记录恢复" }
            }
            .getOrDefault(emptyMap())
    }

    private fun decodeDates(): Map<String, String> {
        val raw = settings.getStringOrNull(ENTRY_HINT_DATES) ?: return emptyMap()
        return runCatching { json.decodeFromString<Map<String, String>>(raw) }
            .onFailure { e ->
                log.e(e) { "投屏入口提示日期无法解析，按空记录恢复" }
            }
            .getOrDefault(emptyMap())
    }

    // These strings are persisted keys; renaming one loses what was stored under it.
    private companion object {
        const val ENTRY_HINT_DATES: String = "entryHintDates"
        const val PROXY_NEEDED_AT: String = "proxyNeededAt"
        const val REMEMBERED_DEVICES: String = "rememberedDevices"
        const val FIRST_SUCCESS_GUIDE: String = "firstSuccessGuideShown"
    }
}
