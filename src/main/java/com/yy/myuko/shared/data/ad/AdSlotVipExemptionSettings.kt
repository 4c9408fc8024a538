/*
 * Keeps two kinds of per-slot records as JSON strings in one Settings namespace: VIP exemption
 * memos under vipAdFree.{slotCode} and disabled markers under disabled.{slotCode}. The write
 * methods copy a domain memo field by field into a serializable entry and store its JSON. The read
 * methods decode that entry back into a memo, and return null when the key is absent or the stored
 * text cannot be decoded. Because the two record kinds use different prefixes, clearAll removes
 * every exemption memo and leaves disabled markers in place.
 */
package com.yy.myuko.shared.data.ad

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.ad.AdSlotDisabledMemo
import com.yy.myuko.shared.domain.ad.AdSlotVipExemptionMemo
import com.yy.myuko.shared.domain.ad.AdSlotVipExemptionStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * [com.yy.myuko.shared.domain.ad.AdSlotVipExemptionStore] 的 multiplatform-settings 实现，
 * 持久化 key `vipAdFree.{slotCode}`。
 *
 * 明文 key，直接存于 [Settings]，不走 SecureStorage。
 *
 * 本类只提供纯 CRUD，不做 VIP 门槛判断。
 */
public class AdSlotVipExemptionSettings(
    factory: Settings.Factory,
) : AdSlotVipExemptionStore {
    /**
     * Every key this class reads, writes or scans is in this one namespace.
     */
    private val settings: Settings = factory.create("adSlotVipExemption")

    /** 单条记录的落库形态；解码失败时 [read] 返回 null，即视为无缓存。 */
    @Serializable
    data class Entry(
        val levelId: String,
        val catalogConfigVersion: Long,
        val recordedAtEpochMs: Long,
        /** 可选账号 id，缺省为 null。 */
        val accountId: String? = null,
    )

    /**
     * 槽位禁用标记条目，与 [Entry] 分开存储。
     *
     * 解码失败时 [readDisabled] 返回 null，视为无标记。
     */
    @Serializable
    data class DisabledEntry(
        val reason: String,
        val recordedAtEpochMs: Long,
    )

    override fun read(slotCode: String): AdSlotVipExemptionMemo? {
        val serialized = settings.getStringOrNull(keyOf(slotCode)) ?: return null
        // Malformed JSON or a missing required field throws inside runCatching and becomes null,
        // so a corrupt record behaves like no record.
        return runCatching { json.decodeFromString<Entry>(serialized) }
            .getOrNull()
            ?.let {
                AdSlotVipExemptionMemo(
                    levelId = it.levelId,
                    catalogConfigVersion = it.catalogConfigVersion,
                    recordedAtEpochMs = it.recordedAtEpochMs,
                    accountId = it.accountId,
                )
            }
    }

    override fun write(
        slotCode: String,
        memo: AdSlotVipExemptionMemo,
    ) {
        // This replaces any earlier memo for the slot. With default Json settings, a null
        // accountId equals its default and is left out of the JSON. Decoding then fills it back in
        // as null.
        settings.putString(
            keyOf(slotCode),
            json.encodeToString(
                Entry(
                    levelId = memo.levelId,
                    catalogConfigVersion = memo.catalogConfigVersion,
                    recordedAtEpochMs = memo.recordedAtEpochMs,
                    accountId = memo.accountId,
                ),
            ),
        )
    }

    /**
     * Only the exemption memo is removed; a disabled marker for the same slot stays.
     */
    override fun clear(slotCode: String) {
        settings.remove(keyOf(slotCode))
    }

    /**
     * filter copies the matching keys into a list first, so no key is removed while the key set is
     * being walked.
     */
    override fun clearAll() {
        // 仅清除 vipAdFree.* 前缀的条目，disabled.* 标记保留
        settings.keys.filter { it.startsWith(PREFIX) }.forEach { settings.remove(it) }
    }

    // ── 禁用标记 K/V ──
    override fun readDisabled(slotCode: String): AdSlotDisabledMemo? {
        // The rule is the same as in read: absent or undecodable text gives null, which means no
        // marker.
        val serialized = settings.getStringOrNull(disabledKeyOf(slotCode)) ?: return null
        return runCatching { json.decodeFromString<DisabledEntry>(serialized) }
            .getOrNull()
            ?.let { AdSlotDisabledMemo(reason = it.reason, recordedAtEpochMs = it.recordedAtEpochMs) }
    }

    override fun writeDisabled(
        slotCode: String,
        memo: AdSlotDisabledMemo,
    ) {
        settings.putString(
            disabledKeyOf(slotCode),
            json.encodeToString(
                DisabledEntry(reason = memo.reason, recordedAtEpochMs = memo.recordedAtEpochMs),
            ),
        )
    }

    /**
     * This removes only the disabled marker and leaves the slot's exemption memo.
     */
    override fun clearDisabled(slotCode: String) {
        settings.remove(disabledKeyOf(slotCode))
    }

    private companion object {
        /** K/V key 前缀：`vipAdFree.{slotCode}`。 */
        const val PREFIX: String = "vipAdFree."

        /**
         * For slotCode "home" this gives "vipAdFree.home", which clearAll matches by its prefix.
         */
        fun keyOf(slotCode: String): String = "$PREFIX$slotCode"

        /** 禁用标记 key：`disabled.{slotCode}`（不复用 vipAdFree.* 前缀，clearAll 不会清除）。 */
        fun disabledKeyOf(slotCode: String): String = "disabled.$slotCode"

        /** 容错解码：忽略未知字段。 */
        val json = Json { ignoreUnknownKeys = true }
    }
}
