/*
 * Caches one task-list snapshot per owner as JSON, together with the millisecond time it was
 * written, under owner-specific keys in a dedicated settings store. isFresh and read are
 * independent lookups. A fresh timestamp can still come with a null read when the stored JSON no
 * longer decodes, so callers must handle both results.
 */
package com.yy.myuko.shared.data.welfare.local

import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.welfare.model.TaskListApiData
import kotlinx.serialization.json.Json

/**
 * 将完整任务列表短期缓存，并记录保存时间。
 */
class WelfareCacheSettings(factory: Settings.Factory) {
    private val settings = factory.create("welfareTaskCache")

    /** Checks whether the persisted task-list snapshot is still within the caller-provided freshness window. */
    fun isFresh(ownerKey: String, maxAgeMs: Long): Boolean {
        val savedAt = settings.getLongOrNull(timeKey(ownerKey)) ?: return false
        val age = currentTimeMillis() - savedAt
        // A negative age counts as stale, as when the clock has gone back since saving. For
        // example, savedAt 10000 and now 4000 give -6000, which is false. savedAt 10000 and now
        // 13000 with maxAgeMs 5000 give 3000, which is true.
        return age in 0..maxAgeMs
    }

    fun read(ownerKey: String): TaskListApiData? {
        val encoded = settings.getStringOrNull(dataKey(ownerKey)) ?: return null
        return runCatching { json.decodeFromString(TaskListApiData.serializer(), encoded) }.getOrNull()
    }

    fun write(ownerKey: String, value: TaskListApiData) {
        settings.putString(dataKey(ownerKey), json.encodeToString(TaskListApiData.serializer(), value))
        settings.putLong(timeKey(ownerKey), currentTimeMillis())
    }

    private fun dataKey(ownerKey: String): String = "v1:$ownerKey:data"

    private fun timeKey(ownerKey: String): String = "v1:$ownerKey:savedAt"

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
