/*
 * Stores each account's search keyword list in a Settings store. Every public call first asks for
 * the owner: with no owner, reads return an empty list and saves and clears do nothing. Each call
 * then goes through the key helper, so the legacy key is migrated on first access by whichever
 * call comes first.
 */
package com.yy.myuko.shared.data.search.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.search.repository.SearchHistoryRepository

/**
 * 搜索历史本地持久化。以 `"search"` 仓存储，按账号分键（`searchHistory@owner`），
 * 值为以 `\u001F` 拼接的关键词串；首次命中时把旧的全局键 `searchHistory` 迁移到当前账号键。
 * 实现 shared 侧 [SearchHistoryRepository] 仓库契约。
 */
class SearchSettings(
    settingsFactory: Settings.Factory,
    private val ownerKeyProvider: () -> String?,
) : SearchHistoryRepository {
    private val settings: Settings =
        settingsFactory.create("search")

    /**
     * 按 owner 算出本账号搜索历史键；旧的未分账号键首次命中时迁移到新键（新键已存在则不覆盖）并删除。
     */
    private fun migratedHistoryKey(owner: String): String {
        val targetKey = "searchHistory@$owner"
        // When the account key already exists, the legacy value is discarded rather than merged.
        // Because it is removed here, later calls skip this block.
        settings.getStringOrNull("searchHistory")?.let { legacy ->
            if (!settings.hasKey(targetKey)) {
                settings.putString(targetKey, legacy)
            }
            settings.remove("searchHistory")
        }
        return targetKey
    }

    override fun readHistory(): List<String> {
        val owner = ownerKeyProvider() ?: return emptyList()
        // Blank entries are dropped but kept entries are not trimmed: stored "a", "", " b" joined
        // by the separator reads back as ["a", " b"].
        val raw = settings.getStringOrNull(migratedHistoryKey(owner)) ?: return emptyList()
        // 按分隔符拆分并过滤空白项
        return raw.split("\u001f")
            .filter { it.isNotBlank() }
    }

    override fun saveHistory(history: List<String>) {
        val owner = ownerKeyProvider() ?: return
        val key = migratedHistoryKey(owner)
        // The list is stored exactly as given, with no dedupe or size limit here; an empty list is
        // stored as an empty string, which reads back as an empty list.
        settings.putString(key, history.joinToString("\u001f"))
    }

    override fun clearHistory() {
        val owner = ownerKeyProvider() ?: return
        settings.remove(migratedHistoryKey(owner))
    }

    private companion object
}
