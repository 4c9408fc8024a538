/*
 * Stores, for each account, the IDs of notices that account has read, as one comma-joined string
 * in a Settings bucket. Every read and write first resolves the account key through currentKey.
 * That call has a side effect: it moves any unscoped legacy value into the first account that asks
 * for it. markRead rewrites the whole string each time, and order in the string is kept so that
 * trimming can drop the oldest entries.
 */
package com.yy.myuko.shared.data.notice.local

import com.russhwolf.settings.Settings

/**
 * 公告已读集合的本地持久化存储。
 *
 * 用轻量的 russhwolf Settings 保存已读公告 ID,App 重启后已读状态不再归零。
 * read 列表有上限,防止无限增长。
 *
 * 以「当前账号」为维度隔离并持久化:
 * 键 = `readIds@{accountKey}`。切换账号后自动指向该账号自己的已读数据;
 * accountKey 为 null 时读写全部为 no-op(不落盘)。
 */
open class NoticeReadSettings(
    settings: Settings.Factory,
    /** 取当前账号的身份标识;返回 null 表示当前不落盘。 */
    private val ownerKeyProvider: () -> String?,
) {
    // 所有账号的已读键共用同一个 bucket。
    private val settings: Settings = settings.create(BUCKET)

    /** 当前账号对应的已读键名;未登录返回 null。首次遇到本账号时把旧版 `readIds` 归并写入该键。 */
    private fun currentKey(): String? {
        val accountKey = ownerKeyProvider() ?: return null
        val key = "$KEY_READ_IDS@$accountKey"
        // 旧版本的 `readIds` 键:按需合并到新的作用域键后移除旧键。
        val legacy = settings.getStringOrNull(KEY_READ_IDS)
        if (legacy != null) {
            // Existing scoped data wins over the legacy value. The legacy key is removed either
            // way, so only the first account resolved after it appears inherits it.
            if (!settings.hasKey(key)) {
                settings.putString(key, legacy)
            }
            settings.remove(KEY_READ_IDS)
        }
        return key
    }

    /** 当前账号的已读 ID 列表（保序）；未登录/无数据返回空。 */
    private fun getStoredIds(): List<String> {
        val key = currentKey() ?: return emptyList()
        val stored = settings.getStringOrNull(key) ?: return emptyList()
        if (stored.isBlank()) return emptyList()
        // Splitting on ',' mirrors the joinToString in markRead, and blank segments from stray
        // commas are dropped.
        return stored.split(",").filter { it.isNotBlank() }
    }

    fun getAllReadIds(): Set<String> = getStoredIds().toSet()

    /**
     * Each call re-reads and re-splits the stored string and may trigger the legacy migration
     * inside currentKey.
     */
    open fun isRead(noticeId: String): Boolean {
        if (noticeId.isBlank()) return false
        return noticeId in getStoredIds()
    }

    /** 标记已读:去重追加,超过上限截头(最旧)。未登录 currentKey 为 null 时静默跳过。 */
    fun markRead(noticeId: String) {
        if (noticeId.isBlank()) return
        val key = currentKey() ?: return
        val ids = getStoredIds().toMutableList()
        // 已存在则先移除再追加,使其置于末尾(保证上限截断时最旧的在头部被丢)
        ids.remove(noticeId)
        ids.add(noticeId)
        if (ids.size > MAX_ENTRIES) {
            // drop keeps the last MAX_ENTRIES items. For example, 201 IDs after appending drops
            // just the first, oldest one, leaving 200.
            val trimmed = ids.drop(ids.size - MAX_ENTRIES)
            settings.putString(key, trimmed.joinToString(","))
        } else {
            settings.putString(key, ids.joinToString(","))
        }
    }

    companion object {
        private const val BUCKET = "noticeReadSettings"
        private const val KEY_READ_IDS = "readIds"
        // 单账号已读上限,超限从头部(最旧)截断。
        private const val MAX_ENTRIES = 200
    }
}
