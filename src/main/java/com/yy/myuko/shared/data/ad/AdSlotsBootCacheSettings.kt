package com.yy.myuko.shared.data.ad

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.ad.api.toDomain
import com.yy.myuko.shared.domain.ad.AdSlotsBootCache
import com.yy.myuko.shared.domain.ad.AdSlotsBootSnapshot
import kotlinx.serialization.json.Json

/**
 * [com.yy.myuko.shared.domain.ad.AdSlotsBootCache] 的 multiplatform-settings 实现，
 * 把整份广告槽启动快照持久化到 `ad_boot_slots` 命名空间。
 *
 * 明文 KV，不走 SecureStorage。
 *
 * 整份快照写一个 key（键 `snapshot`），读取失败、解码失败或版本不符时按"无缓存"处理（返 null）。
 */
public class AdSlotsBootCacheSettings(
    factory: Settings.Factory,
) : AdSlotsBootCache {
    private val settings: Settings = factory.create("ad_boot_slots")

    override fun read(): AdSlotsBootSnapshot? {
        // The storage read is also wrapped, so a failure there likewise counts as no cache.
        val raw = runCatching { settings.getStringOrNull(KEY_SNAPSHOT) }.getOrNull() ?: return null
        val entry =
            runCatching { json.decodeFromString(AdSlotsBootEntry.serializer(), raw) }
                .getOrNull() ?: return null
        // A snapshot stored with version 2, or with any value other than 1, is dropped as if
        // absent.
        if (entry.version != SNAPSHOT_VERSION) return null
        // ownerUserId is returned as stored; nothing here compares it with a current user.
        return AdSlotsBootSnapshot(
            ownerUserId = entry.ownerUserId,
            savedAtEpochMs = entry.savedAtEpochMs,
            slots = entry.slots.map { it.toDomain() },
        )
    }

    override fun write(snapshot: AdSlotsBootSnapshot) {
        val entry =
            AdSlotsBootEntry(
                version = SNAPSHOT_VERSION,
                ownerUserId = snapshot.ownerUserId,
                savedAtEpochMs = snapshot.savedAtEpochMs,
                slots = snapshot.slots.map { it.toEntry() },
            )
        // Unlike in read, encoding or storage errors here are not caught and reach the caller.
        settings.putString(KEY_SNAPSHOT, json.encodeToString(AdSlotsBootEntry.serializer(), entry))
    }

    private companion object {
        const val KEY_SNAPSHOT: String = "snapshot"

        /** 当前快照格式版本，读取时不一致即视为无缓存。 */
        const val SNAPSHOT_VERSION: Int = 1

        // ignoreUnknownKeys=true：解码时忽略快照中的未知字段。
        val json: Json =
            Json {
                ignoreUnknownKeys = true
            }
    }
}
