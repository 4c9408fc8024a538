/*
 * Holds notices in one process-wide map keyed by id, which put merges into.
 */
package com.yy.myuko.shared.presentation.screen.platformnotice

import com.yy.myuko.shared.domain.notice.model.Notice

object PlatformNoticeStore {
    @Volatile
    private var byId: Map<String, Notice> = emptyMap()

    fun get(id: String): Notice? = byId[id]

    fun put(notices: List<Notice>) {
        // If the list repeats an id, associateBy keeps the last notice with it.
        val next = notices.associateBy { it.id }
        byId += next
    }
}
