/*
 * Loads the notice list and marks notices as read when the device has recorded them as read, even
 * if the server says unread.
 */
package com.yy.myuko.shared.domain.notice.usecase

import arrow.core.Either
import com.yy.myuko.shared.data.notice.local.NoticeReadSettings
import com.yy.myuko.shared.domain.notice.error.NoticeListError
import com.yy.myuko.shared.domain.notice.model.Notice

/** 平台公告列表，本地已读的公告也标为已读。 */
class GetFilteredNoticesUseCase(
    private val noticeListUseCase: NoticeListUseCase,
    private val readSettings: NoticeReadSettings,
) {
    /**
     * Local read ids are read once per call, and only after the list loads; a failure passes
     * through unchanged.
     */
    suspend fun execute(): Either<NoticeListError, List<Notice>> =
        noticeListUseCase.execute().map { notices ->
            val readIds = readSettings.getAllReadIds()
            // Only ever upgrades to read, copying just the notices that change; a server-read
            // notice stays read.
            notices.map { if (!it.isRead && it.id in readIds) it.copy(isRead = true) else it }
        }
}
