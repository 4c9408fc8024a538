/*
 * Keeps the welfare page sections of a single account in one settings store tagged with that
 * account's key: task list, reward preview, VIP info, VIP plans and watch progress. Each section
 * is stored as JSON with its own save time. Every write goes through put, which wipes all sections
 * whenever the owner tag differs, so the store never mixes two accounts. read hands the sections
 * only to the tagged owner. signRewardPreviewToday builds on the same helpers to rewrite the
 * reward preview optimistically after a sign-in.
 */
package com.yy.myuko.shared.data.welfare.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.welfare.model.RewardPreviewApiData
import com.yy.myuko.shared.data.welfare.model.TaskListApiData
import com.yy.myuko.shared.data.welfare.model.VipCenterInfoApiData
import com.yy.myuko.shared.data.welfare.model.VipPlansApiData
import com.yy.myuko.shared.data.welfare.model.WatchProgressApiData
import kotlin.math.max
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * 按账号缓存福利页各分区数据，并记录各自的保存时间。
 */
class WelfarePageCacheSettings(factory: Settings.Factory) {
    private val settings = factory.create("welfarePageCache")

    /**
     * A section is treated as absent when its data, its save time or a successful decode is
     * missing, so a half-written or undecodable entry yields null rather than throwing.
     */
    private fun <T> get(name: String, serializer: KSerializer<T>): WelfarePageCacheEntry<T>? {
        val encoded = settings.getStringOrNull(dataKey(name)) ?: return null
        val savedAtMs = settings.getLongOrNull(timeKey(name)) ?: return null
        val value = runCatching { json.decodeFromString(serializer, encoded) }.getOrNull() ?: return null
        return WelfarePageCacheEntry(value, savedAtMs)
    }

    /** Builds a preview that only carries today's signed state, used when nothing else is available. */
    private fun minimalSignedPreview(signDays: Int, todayMs: Long): RewardPreviewApiData =
        RewardPreviewApiData(
            emptyList(),
            signDays,
            true,
            1,
            0,
            signedAtMs = todayMs,
            canSign = true,
        )

    private fun <T> put(ownerKey: String, name: String, serializer: KSerializer<T>, value: T, savedAtMs: Long) {
        // A different or absent owner tag means the stored sections belong to no one or to another
        // account. They are all dropped before the tag is replaced, so writing for B after A
        // leaves only B's new section.
        if (settings.getStringOrNull(OWNER_KEY) != ownerKey) {
            clear()
            settings.putString(OWNER_KEY, ownerKey)
        }
        settings.putString(dataKey(name), json.encodeToString(serializer, value))
        settings.putLong(timeKey(name), savedAtMs)
    }

    private fun dataKey(name: String): String = "v1:$name:data"

    private fun timeKey(name: String): String = "v1:$name:savedAt"

    /** Clears every Welfare page cache partition. */
    fun clear() {
        settings.remove(OWNER_KEY)
        // Only names listed in ALL_PARTS are removed, so every section name passed to put and get
        // must appear there for clear to cover it.
        ALL_PARTS.forEach {
            settings.remove(dataKey(it))
            settings.remove(timeKey(it))
        }
    }

    /** Clears page caches only when the supplied owner still owns the local snapshot. */
    fun clearIfOwner(ownerKey: String) {
        if (settings.getStringOrNull(OWNER_KEY) == ownerKey) clear()
    }

    /** Returns all persisted page partitions for the requested owner without mixing accounts. */
    fun read(ownerKey: String): WelfarePageCacheRecord? {
        // Reading for any key other than the stored owner gives null, even if some sections are
        // present.
        if (settings.getStringOrNull(OWNER_KEY) != ownerKey) return null
        val record = WelfarePageCacheRecord(
            taskList = get("taskList", TaskListApiData.serializer()),
            rewardPreview = get("rewardPreview", RewardPreviewApiData.serializer()),
            vipInfo = get("vipInfo", VipCenterInfoApiData.serializer()),
            vipPlans = get("vipPlans", VipPlansApiData.serializer()),
            watchProgress = get("watchProgress", WatchProgressApiData.serializer()),
        )
        // When the assembled record reports isEmpty, null is returned instead of an empty record.
        return record.takeUnless { it.isEmpty }
    }

    /** Marks today as signed in the cached reward preview and persists the result. */
    fun signRewardPreviewToday(
        ownerKey: String,
        signDays: Int,
        todayMs: Long,
        isSameBusinessDay: (Long, Long) -> Boolean,
        savedAtMs: Long,
        serverData: RewardPreviewApiData?,
    ): WelfarePageCacheEntry<RewardPreviewApiData>? {
        // A preview cached under another owner is ignored, so it can never seed this owner's
        // optimistic state.
        val existing = if (settings.getStringOrNull(OWNER_KEY) == ownerKey) {
            get("rewardPreview", RewardPreviewApiData.serializer())
        } else null
        // The cached preview is used if it was saved on the same business day as savedAtMs,
        // otherwise serverData is used. If only a stale cached preview exists, nothing is written
        // and null is returned. With neither available, a minimal preview is built. For example, a
        // preview cached yesterday with null serverData returns null.
        val source = when {
            existing != null && isSameBusinessDay(existing.savedAtMs, savedAtMs) -> existing.value
            serverData != null -> serverData
            existing != null -> return null
            else -> minimalSignedPreview(signDays, todayMs)
        }
        // Today's day entry is marked signed, and the streak never shrinks. A source streak of 3
        // with signDays 5 gives 5, while a streak of 7 with signDays 5 keeps 7.
        val optimistic = source.copy(
            days = source.days.map { if (it.isToday) it.copy(isSigned = true) else it },
            continuousSignDays = max(source.continuousSignDays, signDays),
            isSigned = true,
            signedAtMs = todayMs,
            canSign = true,
        )
        // Going through put also wipes the other sections when ownerKey differs from the stored
        // owner, which can only happen here on the serverData or minimal-preview paths.
        put(ownerKey, "rewardPreview", RewardPreviewApiData.serializer(), optimistic, savedAtMs)
        return WelfarePageCacheEntry(optimistic, savedAtMs)
    }

    /** Returns the last page owner stored in this settings file, if any. */
    fun storedOwnerKey(): String? = settings.getStringOrNull(OWNER_KEY)

    fun writeRewardPreview(ownerKey: String, value: RewardPreviewApiData, savedAtMs: Long) =
        put(ownerKey, "rewardPreview", RewardPreviewApiData.serializer(), value, savedAtMs)

    fun writeTaskList(ownerKey: String, value: TaskListApiData, savedAtMs: Long) =
        put(ownerKey, "taskList", TaskListApiData.serializer(), value, savedAtMs)

    fun writeVipCenterInfo(ownerKey: String, value: VipCenterInfoApiData, savedAtMs: Long) =
        put(ownerKey, "vipInfo", VipCenterInfoApiData.serializer(), value, savedAtMs)

    fun writeVipPlans(ownerKey: String, value: VipPlansApiData, savedAtMs: Long) =
        put(ownerKey, "vipPlans", VipPlansApiData.serializer(), value, savedAtMs)

    fun writeWatchProgress(ownerKey: String, value: WatchProgressApiData, savedAtMs: Long) =
        put(ownerKey, "watchProgress", WatchProgressApiData.serializer(), value, savedAtMs)

    private companion object {
        // This key has no section segment, so it cannot collide with keys of the form v1:name:data
        // or v1:name:savedAt.
        const val OWNER_KEY = "v1:owner"
        val ALL_PARTS = listOf("taskList", "rewardPreview", "vipInfo", "vipPlans", "watchProgress")
        val json = Json { ignoreUnknownKeys = true }
    }
}
