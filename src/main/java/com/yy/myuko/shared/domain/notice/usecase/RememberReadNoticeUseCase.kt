/*
 * Records a notice id as read in local settings; GetFilteredNoticesUseCase reads those ids.
 */
package com.yy.myuko.shared.domain.notice.usecase

import com.yy.myuko.shared.data.notice.local.NoticeReadSettings

/** 在本地记下一条公告已读。 */
class RememberReadNoticeUseCase(
    private val readSettings: NoticeReadSettings,
) {
    operator fun invoke(noticeId: String) = readSettings.markRead(noticeId)
}
