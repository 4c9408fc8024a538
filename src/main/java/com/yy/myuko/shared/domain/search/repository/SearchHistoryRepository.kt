/*
 * Local search history, read, written and cleared as a whole list of strings.
 */
package com.yy.myuko.shared.domain.search.repository

/** 搜索历史的本地存储。 */
interface SearchHistoryRepository {
    fun readHistory(): List<String>

    fun saveHistory(history: List<String>)

    fun clearHistory()
}
